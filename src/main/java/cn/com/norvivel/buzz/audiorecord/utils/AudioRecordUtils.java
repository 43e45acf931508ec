/*
 * Records stereo 16-bit PCM at 44100 Hz from the microphone into a raw .pcm file under the app's
 * external files directory, then encodes that file to AAC and wraps it as M4A. A background
 * AsyncTask loop reads the shared status field on each pass. In the recording state it appends one
 * buffer to the file; in the paused or prepared state it blocks on a lock until doNotify; in the
 * stop state it stops the recorder, ends the loop and closes the file. startRecord, pauseRecord
 * and stopRecord only change status and wake the loop. Encoding runs separately in
 * AudioEncoderTask, which shows a spinner dialog while encodeAudio reads the whole PCM file.
 */
package cn.com.norvivel.buzz.audiorecord.utils;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.util.Log;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.cinema.utils.FileUtil;
import cn.com.norvivel.buzz.utils.CommonConst;
import cn.com.norvivel.buzz.utils.CommonUtils;

import com.todoroo.aacenc.AACEncoder;
import com.todoroo.aacenc.AACToM4A;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * 音频录制工具类
 */
public class AudioRecordUtils implements CommonConst {
    private static final String TAG = "AudioRecordUtils";
    // 音频源：音频输入-麦克风
    private final int audioSource = MediaRecorder.AudioSource.MIC;
    // 采样率
    private final int sampleRateInHz = 44100;
    // 设置音频的录制的声道CHANNEL_IN_STEREO为双声道，CHANNEL_IN_MONO:单声道
    private final int channelConfig = AudioFormat.CHANNEL_IN_STEREO;
    // 音频数据格式:PCM 16位每个样本
    private final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    // 缓冲区大小
    private int inBufSize;
    //准备
    private static final int STATUS_PREPARED = 1;
    //录制
    private static final int STATUS_RECORDING = 2;
    //暂停
    private static final int STATUS_PAUSE = 3;
    //停止
    private static final int STATUS_STOP = 4;

    /**
     * Holds one of the STATUS_ constants; it is -1 only until the constructor's initAudioRecord
     * sets STATUS_PREPARED.
     */
    private int status = -1;

    private ProgressDialog mProgressDialog;
    /**
     * Only one recording task is referenced at a time; startRecord cancels the previous one before
     * creating a new one.
     */
    private AudioRecordTask audioRecordTask;
    private AudioRecord audioRecord;
    private Context mContext;
    /**
     * encodeAudio uses this instance; release sets it to null, and the recording task builds a new
     * one when it finds it null.
     */
    private AACEncoder encoder;
    //将录音的文件写入本地文件中
    private RandomAccessFile mRandomAccessFile = null;

    /**
     * Builds the recorder, encoder and progress dialog immediately, so the Context must already be
     * able to supply resources and host a dialog.
     */
    public AudioRecordUtils(Context mContext) {
        this.mContext = mContext;
        initAudioRecord();
    }

    /**
     * 初始化录音对象
     */
    private void initAudioRecord() {
        //计算所需要的最小缓冲区(byte)
        inBufSize = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
        //第一个参数表示录音源，第二个采样率：每秒钟能够采样的次数，第三个通道数，第四个采样位数，最后一个是最小缓冲区
        audioRecord = new AudioRecord(audioSource, sampleRateInHz, channelConfig, audioFormat, inBufSize);

        encoder = new AACEncoder();

        // The dialog cannot be dismissed by touching outside it or by pressing back, so
        // AudioEncoderTask.onPostExecute is what closes it.
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setTitle(mContext.getResources().getString(R.string.tip));
        mProgressDialog.setMessage(mContext.getResources().getString(R.string.record_dialog_content));
        // Starting from PREPARED makes the first startRecord count as a new recording, which
        // creates the task.
        status = STATUS_PREPARED;
    }

    /**
     * 开始录音
     */
    public void startRecord() {
        // PREPARED and STOP mean there is no loop to resume, so a new task and a fresh file are
        // used; from PAUSE, the loop parked in doWait is woken instead.
        boolean isNewRecord = status == STATUS_STOP || status == STATUS_PREPARED;
        // Set before the task starts or is woken, so the loop never reads the old status.
        status = STATUS_RECORDING;
        if (isNewRecord) {//初次录音
            // Clears the old aac, pcm and m4a files, because the task seeks to the end before
            // every write and would otherwise append to the previous take.
            deleteTempFiles();

            if (audioRecordTask != null) {
                audioRecordTask.cancel(true);
                audioRecordTask = null;
            }

            audioRecordTask = new AudioRecordTask();
            // execute runs the task on AsyncTask's default serial executor, which it shares with
            // AudioEncoderTask.
            audioRecordTask.execute();
        } else {//继续录音
            // Status is already RECORDING, so the woken loop goes straight to the read branch.
            doNotify();
        }
    }

    /**
     * 暂停录音
     */
    public void pauseRecord() {
        // Only the flag changes: the loop finishes its current read, sees PAUSE on its next pass
        // and parks in doWait. The recorder itself is not stopped here.
        status = STATUS_PAUSE;
    }

    /**
     * 停止录音
     */
    public void stopRecord() {
        // 修改状态
        status = STATUS_STOP;
        // Wakes a loop parked in doWait so it can see STOP. If the loop is not waiting, the signal
        // stays set and the next doWait returns at once.
        doNotify();
    }

    /**
     * Stopping first lets the task leave its loop and close the file handle before the files are
     * deleted.
     */
    public void resetRecord() {
        stopRecord();
        deleteTempFiles();
    }


    /**
     * 录音线程AudioRecordTask
     */
    private class AudioRecordTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                if (audioRecord == null) {
                    // what release() freed; the dialog stays (built on the UI thread) and so does the status
                    audioRecord = new AudioRecord(audioSource, sampleRateInHz, channelConfig, audioFormat, inBufSize);
                    encoder = new AACEncoder();
                }
                //直接缓冲区，可使用get()方法
                ByteBuffer buff = ByteBuffer.allocateDirect(inBufSize / 4);
                //保存录音的文件
                try {
                    // The file is opened once per task in read-write mode. The finally block
                    // closes it and resets the field so the next task reopens it.
                    if (mRandomAccessFile == null) {
                        mRandomAccessFile = new RandomAccessFile(new File(mContext.getExternalFilesDir(null) + "/cinemaRes/record_voiceover.pcm"), "rw");
                    }
                    // Each pass moves inBufSize / 4 bytes. For example, if getMinBufferSize
                    // returned 14144, each pass writes 3536 bytes, which is 884 stereo 16-bit
                    // frames of 4 bytes each, or about 20 ms at 44100 Hz.
                    byte[] bytes = new byte[inBufSize / 4];

                    boolean isRecording = true;
                    //判断是否在录音
                    while (isRecording) {
                        switch (status) {
                            // PREPARED shares the pause path, so a loop that sees it blocks until
                            // doNotify.
                            case STATUS_PREPARED:
                            case STATUS_PAUSE:
                                Log.d(TAG, "status: STATUS_PAUSE");
                                // 暂停
                                doWait();
                                break;
                            case STATUS_RECORDING:
                                Log.d(TAG, "status: STATUS_RECORDING");
                                // 开始录音
                                audioRecord.startRecording();
                                //本次读取数据
                                if (audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                                    // AudioRecord.read does not move the buffer position, so
                                    // buff.get copies from the start; clear afterwards rewinds the
                                    // position that get advanced.
                                    audioRecord.read(buff, buff.capacity());
                                    // Seeking to the end makes every chunk an append, including
                                    // chunks written after a pause.
                                    mRandomAccessFile.seek(mRandomAccessFile.length());
                                    buff.get(bytes);
                                    mRandomAccessFile.write(bytes, 0, bytes.length);
                                    ((Buffer) buff).clear();
                                } else {
                                    checkAudioRecordPermission();
                                    isRecording = false;
                                }
                                break;
                            case STATUS_STOP:
                                Log.d(TAG, "status: STATUS_STOP");
                                // 结束录音
                                audioRecord.stop();
                                // The task then returns, and the next startRecord sees STOP and
                                // starts a new task and file.
                                isRecording = false;
                                break;
                        }
                    }
                } catch (FileNotFoundException e) {
                    System.out.println("audio" + e.getStackTrace());

                    Log.e("ERROR", "file_not_found", e);

                    // File errors lead to the same permission check as recording failures; that
                    // check does nothing when the permission is granted.
                    checkAudioRecordPermission();
                } catch (IOException e1) {
                    System.out.println("audio" + e1.getStackTrace());

                    Log.e("ERROR", "io_error", e1);

                    checkAudioRecordPermission();
                } finally {
                    // Runs on every exit path, so the shared handle never outlives the task that
                    // opened it.
                    if (mRandomAccessFile != null) {
                        mRandomAccessFile.close();
                        mRandomAccessFile = null;
                    }
                }
            } catch (Exception e) {
                System.out.println("audio" + e.getStackTrace());
                // Errors from recreating the recorder or from closing the file end up here and
                // also lead to the permission check.
                Log.e(TAG, "AudioRecordTask", e);
                // 结束录音
                checkAudioRecordPermission();
            }
            return null;
        }
    }

    /**
     * Returns without action when RECORD_AUDIO is granted or the context is not an Activity.
     * Otherwise it posts a toast and an onBackPressed call to the UI thread, since this runs from
     * the background task.
     */
    private void checkAudioRecordPermission() {
        if (CommonUtils.hasPermission(mContext, Manifest.permission.RECORD_AUDIO) || mContext == null || !(mContext instanceof Activity)) {
            return;
        } else {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CommonUtils.showToastMessage(mContext.getApplicationContext(), "请确认是否开启录音权限");
                    ((Activity) mContext).onBackPressed();
                }
            });
        }
    }

    /**
     * Runs encodeAudio off the UI thread and shows the shared spinner from onPreExecute until
     * onPostExecute; its Long result is always null.
     */
    public class AudioEncoderTask extends AsyncTask<Void, Void, Long> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The same dialog instance is reused across runs, so it is shown only when not already
            // visible.
            if (mProgressDialog != null && !mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
        }

        @Override
        protected Long doInBackground(Void... voids) {
            try {
                // Exceptions are only logged, so onPostExecute still closes the dialog when
                // encoding fails.
                encodeAudio();
            } catch (Exception e) {
                Log.e(TAG, "AudioEncoderTask", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Long aLong) {
            super.onPostExecute(aLong);
            try {
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.cancel();
                    mProgressDialog.dismiss();
                }
            } catch (Exception e) {
                System.out.println("audio" + e.getStackTrace());
                Log.e(TAG, "AudioEncoderTask", e);
            }
        }
    }

    /**
     * Reads the whole PCM file into one array sized by the file's length, encodes it in a single
     * call into the .aac file, then converts that file into the .m4a file.
     */
    public void encodeAudio() {
        try {
            DataInputStream mDataInputStream = new DataInputStream(new FileInputStream(mContext.getExternalFilesDir(null) + "/cinemaRes/record_voiceover.pcm"));
            // The array holds the entire recording: stereo 16-bit at 44100 Hz is 176400 bytes per
            // second, so 45 seconds needs about 7.9 MB.
            byte[] mBuffer = new byte[(int) new File(mContext.getExternalFilesDir(null) + "/cinemaRes/record_voiceover.pcm").length()];// 缓存

            mDataInputStream.read(mBuffer);
            // The 2, 44100 and 16 arguments mirror the recorder's stereo, 44100 Hz, 16-bit fields;
            // keep them in step if those fields change.
            encoder.init(128000, 2, 44100, 16, mContext.getExternalFilesDir(null) + "/cinemaRes/record_voiceover.aac");
            encoder.encode(mBuffer);
            encoder.uninit();

            mDataInputStream.close();

            // A failed conversion is only logged and leaves the .aac file in place.
            try {
                AACToM4A converter = new AACToM4A();
                converter.convert(mContext, mContext.getExternalFilesDir(null) + "/cinemaRes/record_voiceover.aac", mContext.getExternalFilesDir(null) + "/cinemaRes/record_voiceover.m4a");
            } catch (IOException e) {
                Log.e("ERROR", "error converting", e);
            }
        } catch (FileNotFoundException e) {
            Log.e("ERROR", "file_not_found", e);
        } catch (IOException e1) {
            Log.e("ERROR", "io_error", e1);
        }
    }

    /**
     * lock and wasSignalled form a one-shot signal. doNotify sets the flag and wakes one waiter,
     * and doWait consumes it, so a notify that arrives before the wait is not lost.
     */
    private Object lock = new Object();
    private boolean wasSignalled = false;

    private void doWait() {
        synchronized (lock) {
            // Looping on the flag covers spurious wakeups. Interrupts are ignored, so only
            // doNotify releases the wait.
            while (!wasSignalled) {
                try {
                    lock.wait();
                } catch (InterruptedException interruptEx) {
                }
            }
            // The flag is cleared so that the next pause blocks again.
            wasSignalled = false;
        }
    }

    private void doNotify() {
        synchronized (lock) {
            wasSignalled = true;
            lock.notify();
        }
    }

    /**
     * Called before each new recording, from resetRecord and from release; it removes all three
     * output forms of the recording.
     */
    public void deleteTempFiles() {
        FileUtil.deleteFile(mContext.getExternalFilesDir(null) + "/cinemaRes/record_voiceover.aac");
        FileUtil.deleteFile(mContext.getExternalFilesDir(null) + "/cinemaRes/record_voiceover.pcm");
        FileUtil.deleteFile(mContext.getExternalFilesDir(null) + "/cinemaRes/record_voiceover.m4a");
    }

    /**
     * Setting audioRecord and encoder to null is what the recording task checks to rebuild them,
     * so the object can record again after this.
     */
    public void release() {
        deleteTempFiles();
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
        if (encoder != null) {
            encoder.uninit();
            encoder = null;
        }
    }
}
