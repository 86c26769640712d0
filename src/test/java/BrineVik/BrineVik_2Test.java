/*
 * Tests BrineVik_2 by giving each test a fresh instance, created on a dictionary path under target
 * and disposed afterwards. Results are checked by comparing the lines recorded in the file named
 * by WINSAPI_OUT with the expected voice, speed, volume and text. setUp deletes both files first,
 * so each test sees only its own speech and a dictionary made by the constructor. Unless a test
 * changes them, the expected settings are Haruka, speed 0 and volume 100.
 */
package BrineVik;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Each job of BrineVik_2, against the speech library stand-in.
 */
public class BrineVik_2Test
{
    /**
     * WINSAPI_OUT must be set before the class loads, because its value goes straight into
     * Paths.get.
     */
    private static final Path SPOKEN = Paths.get(System.getenv("WINSAPI_OUT"));
    private static final Path WORDS = Paths.get("target", "words.txt");
    private BrineVik_2 speech;

    @Before
    public void setUp() throws IOException
    {
        Files.deleteIfExists(SPOKEN);
        Files.deleteIfExists(WORDS);
        speech = new BrineVik_2(WORDS.toString());
    }

    @After
    public void tearDown()
    {
        // dispose has already run once in the dispose test, so a second call must be harmless.
        speech.dispose();
    }

    private List<String> spoken() throws IOException
    {
        // Returns an empty list when nothing was spoken, so a test compares lists instead of
        // failing on a missing file.
        return Files.exists(SPOKEN) ? Files.readAllLines(SPOKEN) : Arrays.<String>asList();
    }

    @Test
    public void createKeepsDictionaryAndRefusesMissingFolder()
    {
        assertTrue(Files.exists(WORDS));
        // Standard error is captured to read the message for a missing parent folder, and the
        // finally block restores it even if the constructor throws.
        PrintStream err = System.err;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        System.setErr(new PrintStream(text, true));
        try
        {
            new BrineVik_2("target/missing/words.txt");
        }
        finally
        {
            System.setErr(err);
        }
        assertTrue(text.toString().contains("missing folder is not found"));
        // The constructor must not create the folder or the file.
        assertFalse(Files.exists(Paths.get("target", "missing", "words.txt")));
    }

    @Test
    public void speed()
    {
        speech.setSpeed(7);
        assertEquals(7, speech.getSpeed());
    }

    @Test
    public void volume()
    {
        speech.setVolume(40);
        assertEquals(40, speech.getVolume());
    }

    @Test
    public void voice()
    {
        assertEquals(0, speech.setVoice("Zira"));
        assertEquals("Zira", speech.getVoice());
        // A nonzero result for an unknown voice leaves the earlier voice in place.
        assertNotEquals(0, speech.setVoice("Nobody"));
        assertEquals("Zira", speech.getVoice());
    }

    @Test
    public void speakBlocking() throws IOException
    {
        speech.setVoice("Ayumu");
        speech.setSpeed(-3);
        speech.setVolume(60);
        speech.speakMsg("Hello");
        speech.speakSsmlMsg("<speak>Hi</speak>");
        assertEquals(Arrays.asList("voice=Ayumu speed=-3 volume=60 text: Hello",
            "voice=Ayumu speed=-3 volume=60 ssml: <speak>Hi</speak>"), spoken());
    }

    @Test
    public void speakInBackground() throws Exception
    {
        // The long first sentence keeps background speech running when isAsySpeak is checked, and
        // the second call must still be recorded after it.
        speech.speakAsyMsg("a longer first sentence");
        assertTrue(speech.isAsySpeak());
        speech.speakAsySsmlMsg("<s/>");
        // Polls every 10 ms with no timeout, so speech that never finishes hangs the test.
        while (speech.isAsySpeak())
        {
            Thread.sleep(10);
        }
        assertEquals(Arrays.asList("voice=Haruka speed=0 volume=100 text: a longer first sentence",
            "voice=Haruka speed=0 volume=100 ssml: <s/>"), spoken());
    }

    @Test
    public void dispose() throws IOException
    {
        speech.speakAsyMsg("Hello");
        // Once dispose returns, the pending sentence must already be recorded and background
        // speech stopped.
        speech.dispose();
        assertFalse(speech.isAsySpeak());
        assertEquals(Arrays.asList("voice=Haruka speed=0 volume=100 text: Hello"), spoken());
        // After dispose the getters report -99 and a null voice, and any later speech is dropped.
        assertEquals(-99, speech.getSpeed());
        assertEquals(-99, speech.getVolume());
        assertNull(speech.getVoice());
        speech.speakMsg("gone");
        speech.speakAsyMsg("gone");
        assertFalse(speech.isAsySpeak());
        assertEquals(1, spoken().size());
    }
}
