/*
 * Stand-in for the native SAPI speech library WinSAPICPP64.dll: it writes lines instead of
 * speaking, to standard output or to the file that WINSAPI_OUT names.
 */
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static const char *voices[] = { "Haruka", "Ayumu", "Zira" };
static const char *voice = "Haruka";
static int speed = 0;
static int volume = 100;
static FILE *dictionary = NULL;
static int engine = 0;

/* A NUL-terminated UTF-16LE string (NULL as empty) as new UTF-8; *units gets its length. */
static char *utf8(const uint16_t *s, size_t *units)
{
    size_t n = 0;
    while (s != NULL && s[n] != 0)
    {
        n++;
    }
    unsigned char *out = malloc(n * 3 + 1), *p = out;
    for (size_t i = 0; i < n; i++)
    {
        uint32_t c = s[i];
        if (c >= 0xD800 && c < 0xDC00 && s[i + 1] >= 0xDC00 && s[i + 1] < 0xE000)
        {
            c = 0x10000 + ((c - 0xD800) << 10) + (s[++i] - 0xDC00);
        }
        if (c < 0x80)
        {
            *p++ = c;
        }
        else if (c < 0x800)
        {
            *p++ = 0xC0 | c >> 6;
            *p++ = 0x80 | (c & 0x3F);
        }
        else if (c < 0x10000)
        {
            *p++ = 0xE0 | c >> 12;
            *p++ = 0x80 | (c >> 6 & 0x3F);
            *p++ = 0x80 | (c & 0x3F);
        }
        else
        {
            *p++ = 0xF0 | c >> 18;
            *p++ = 0x80 | (c >> 12 & 0x3F);
            *p++ = 0x80 | (c >> 6 & 0x3F);
            *p++ = 0x80 | (c & 0x3F);
        }
    }
    *p = 0;
    *units = n;
    return (char *) out;
}

void sapiDispose(void)
{
    engine++;
    if (dictionary != NULL)
    {
        fclose(dictionary);
        dictionary = NULL;
    }
}

int createSynthesizer(const uint16_t *fileName)
{
    size_t n;
    char *name = utf8(fileName, &n);
    int ret = 0;
    voice = voices[0];
    speed = 0;
    volume = 100;
    sapiDispose();
    if (strspn(name, " \t\r\n") < strlen(name))
    {
        dictionary = fopen(name, "a");
        ret = dictionary == NULL ? -1 : 0;
    }
    free(name);
    return ret;
}

void setSpeed(int value)
{
    speed = value;
}

int getSpeed(void)
{
    return speed;
}

void setVolume(int value)
{
    volume = value;
}

int getVolume(void)
{
    return volume;
}

const char *getVoice(void)
{
    return voice;
}

int setVoice(const uint16_t *voiceName)
{
    size_t n;
    char *name = utf8(voiceName, &n);
    int ret = -1;
    for (size_t i = 0; i < sizeof voices / sizeof *voices; i++)
    {
        if (strcmp(name, voices[i]) == 0)
        {
            voice = voices[i];
            ret = 0;
        }
    }
    free(name);
    return ret;
}

/* Takes about 10 ms a character, as speech would, then writes its line unless the engine was
   released meanwhile. */
static void speak(const uint16_t *msg, const char *kind)
{
    size_t n;
    char *text = utf8(msg, &n);
    int started = engine;
    usleep(10000 * n);
    const char *path = getenv("WINSAPI_OUT");
    FILE *out = started != engine ? NULL : path != NULL ? fopen(path, "a") : stdout;
    if (out != NULL)
    {
        fprintf(out, "voice=%s speed=%d volume=%d %s: %s\n", voice, speed, volume, kind, text);
        fflush(out);
        if (out != stdout)
        {
            fclose(out);
        }
    }
    free(text);
}

void speakMsg(const uint16_t *msg)
{
    speak(msg, "text");
}

void speakSsmlMsg(const uint16_t *msg)
{
    speak(msg, "ssml");
}

