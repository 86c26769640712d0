/*
 * Wraps a native speech engine loaded through JNR-FFI, exposing speed, volume, voice and speak
 * calls that forward to the native interface only while the handle is non-null, otherwise
 * returning -99 or null. Asynchronous speech runs a blocking native speak call on a Java worker
 * thread held in t1. Each new asynchronous request, and dispose, first polls until the previous
 * worker has finished, so the next native call does not overlap it unless the wait is interrupted.
 * dispose waits, releases the engine and nulls the handle, after which every call becomes a no-op.
 */
package BrineVik;

import java.io.File;

import jnr.ffi.LibraryLoader;
import jnr.ffi.annotations.Encoding;

/**
 * Use WinSAPICPP64.dll in BrineVik_Java
 *
 */
public class BrineVik_2 {

    /**
     * Native handle; once dispose sets it to null, setters do nothing and getters return -99 or
     * null.
     */
    private MyLib cpp = null;
    /**
     * Worker of the latest asynchronous speak; isAsySpeak resets it to null once the thread is no
     * longer running.
     */
    SubThread t1 = null;

    /**
     * コンストラクタ
     */
    public BrineVik_2(String fileName)
    {
        // String parameters marked UTF-16LE in the interface are encoded as UTF-16LE strings for
        // the native side.
        cpp = LibraryLoader.create(MyLib.class).load("WinSAPICPP64");

        int ret = createSynthesizer(fileName);
        // A failure only prints a message; the handle stays loaded, so later calls still reach the
        // native library.
        if (ret != 0) {
            System.err.println("createSynthesizer error\n");
            return;
        }
    }

    /**
     * Sapi Engine 初期化
     *
     * @param
     *  fileName Word Dictionary File
     *
     * @return
     *  0 = SUCCSESS , else = ERROR;
     */
    private int createSynthesizer(String fileName)
    {
        // -99 is returned both when there is no handle and when the dictionary folder is missing.
        int ret = -99;

        if (cpp == null)
        {
            return ret;
        }

        if (fileName != null)
        {
            if (0 < fileName.trim().length())
            {
                // Only the parent folder is checked, not the file itself: "dict.txt" has no parent
                // and skips the check, while "C:\dic\dict.txt" requires "C:\dic" to exist. A null
                // or blank name goes straight to the native call.
                String dirName = new File(fileName).getParent();
                File file = null;
                if ((dirName != null) && (0 < dirName.length()))
                {
                    file = new File(dirName);
                    if (!file.exists())
                    {
                        System.err.printf("%s folder is not found\n", dirName);
                        return ret;
                    }
                }
            }
        }

        ret = cpp.createSynthesizer(fileName);
        return ret;
    }

    /**
     * SAPI Engine解放
     */
    public void dispose()
    {
        if (cpp != null) {
            // Waiting first keeps the worker thread from calling into the engine after sapiDispose
            // has released it.
            ThreadExitWait();
            cpp.sapiDispose();
            cpp = null;
        }
    }

    /**
     * 読み上げ速度設定
     *
     * @param speed
     *   -10 〜 + 10
     *
     */
    public void setSpeed(int speed)
    {
        if (cpp != null)
        {
            cpp.setSpeed(speed);
        }
    }

    /**
     * 音量設定
     *
     * @param volume 0 〜 100
     */
    public void setVolume(int volume)
    {
        if (cpp != null)
        {
            cpp.setVolume(volume);
        }
    }

    /**
     * 音声モード設定
     *
     * @param voiceName
     *   "Haruka" = 女性 , "Ayumu" = 若い男性 or "Zira" = 英語
     *
     * @return
     *  0 = SUCCESS , else = ERROR
     */
    public int setVoice(String voiceName)
    {
        int ret = -99;

        if (cpp != null)
        {
           ret = cpp.setVoice(voiceName);
        }
        return ret;
    }

    /**
     * 現在の読み上げ速度を返す
     *
     * @return
     *  -10 〜 10 , 不明なら -99
     */
    public int getSpeed()
    {
        int ret = -99;

        if (cpp != null)
        {
            ret = cpp.getSpeed();
        }
        return ret;
    }

    /**
     * 現在の音声モードを返す
     *
     * @return
     *  現在の言語 , 不明なら null
     */
    public String getVoice()
    {
        String voice = null;

        if (cpp != null)
        {
            voice = cpp.getVoice();
        }
        return voice;
    }

    /**
     * 現在の音量を返す
     *
     * @return
     *  0 〜 100 , 不明な場合 -99
     */
    public int getVolume()
    {
        int ret = -99;

        if (cpp != null)
        {
            ret = cpp.getVolume();
        }
        return ret;
    }

    /**
     * 同期読み上げ
     *
     * @param msg 読み上げテキスト
     */
    public void speakMsg(String msg)
    {
        if (cpp != null)
        {
           cpp.speakMsg(msg);
        }
    }

    /**
     * 同期SSML読み上げ
     *
     * @param msg 読み上げテキスト
     */
    public void speakSsmlMsg(String msg)
    {
        if (cpp != null)
        {
            cpp.speakSsmlMsg(msg);
        }
    }

    /**
     * Native Library Interface
     */
    protected interface MyLib
    {
        public int createSynthesizer(@Encoding("UTF-16LE") String fileName);
        public void setSpeed(int speed);
        public void setVolume(int volume);
        public int setVoice(@Encoding("UTF-16LE") String voiceName);

        public int getSpeed();
        public int getVolume();
        public String getVoice();
        public int getStat();

        public void speakMsg(@Encoding("UTF-16LE") String msg);
        public void speakSsmlMsg(@Encoding("UTF-16LE") String msg);
        public void speakAsyMsg(@Encoding("UTF-16LE") String msg);
        public void speakAsySsmlMsg(@Encoding("UTF-16LE") String msg);

        public void sapiDispose();
    }

    private class SubThread extends Thread
    {
        private String msg;
        private boolean plain;

        SubThread(String msg, boolean plain)
        {
            this.msg = msg;
            this.plain = plain;
        }

        public void run()
        {
            // The flag picks plain-text or SSML speaking; the native call blocks this worker until
            // speaking ends.
            if (plain == true)
            {
                cpp.speakMsg(msg);
            }
            else
            {
                cpp.speakSsmlMsg(msg);
            }
        }
    };

    private void ThreadExitWait()
    {
        if (t1 != null)
        {
            // Polls every 100 ms; on interrupt it stops waiting and returns even if the worker is
            // still running.
            while (isAsySpeak())
            {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
    }

    /**
     * 非同期読み上げの可否
     *
     * @return true:非同期読み上げ中, false: 読み上げ終了
     */
    public boolean isAsySpeak()
    {
        boolean alive = false;

        if (t1 != null)
        {
            // NEW also counts as not speaking, but workers here are started right after creation.
            if ((t1.getState() != Thread.State.NEW) &&
                (t1.getState() != Thread.State.TERMINATED))
            {
                alive = true;
            }
            else
            {
                alive = false;
                // Clearing t1 lets the next ThreadExitWait skip polling entirely.
                t1 = null;
            }
        }

        return alive;
    }

    /**
     * 非同期読み上げ
     *
     * @param msg 読み上げテキスト
     */
    public void speakAsyMsg(String msg)
    {
        if (cpp != null)
        {
            // Waiting before replacing t1 means the new message starts only after the previous one
            // has finished.
            ThreadExitWait();
            t1 = new  SubThread(msg, true);
            t1.start();
        }
    }

    /**
     * 非同期SSML読み上げ
     *
     * @param msg 読み上げテキスト
     */
    public void speakAsySsmlMsg(String msg)
    {
        if (cpp != null)
        {
            ThreadExitWait();
            t1 = new  SubThread(msg, false);
            t1.start();
        }
    }

}
