/*
 * Command-line demo that opens the dictionary file, tries to set a voice, prints the settings,
 * speaks the remaining arguments as plain text and then as background SSML, and waits before
 * disposing.
 */
package BrineVik;

import java.util.Arrays;

/**
 * Example: speaks words with a voice.
 * Arguments: word dictionary file, voice name, words to speak.
 */
public class Example
{
    public static void main(String[] args) throws InterruptedException
    {
        BrineVik_2 speech = new BrineVik_2(args[0]);
        // On failure the earlier voice stays, and that is what gets printed.
        if (speech.setVoice(args[1]) != 0)
        {
            System.out.println("setVoice error: " + args[1]);
        }
        System.out.println("voice " + speech.getVoice() + ", speed " + speech.getSpeed()
            + ", volume " + speech.getVolume());
        // With exactly two arguments, words is empty.
        String words = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        speech.speakMsg(words);
        speech.speakAsySsmlMsg("<speak>" + words + "</speak>");
        while (speech.isAsySpeak())
        {
            Thread.sleep(100);
        }
        speech.dispose();
    }
}
