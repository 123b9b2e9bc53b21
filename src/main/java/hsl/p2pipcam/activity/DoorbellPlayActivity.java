/*
 * Shows a doorbell camera's live stream through an OpenGL renderer, with controls for a door lock
 * command, snapshots, recording and two-way talk. onCreate finds the device by the "did" intent
 * extra and registers the activity as the manager's play listener. It then queues stream start on
 * OptThread, a worker that runs stream start, stop and recorder creation in the order they were
 * queued. Stream and render callbacks arrive through PlayListener and RenderListener and pass view
 * changes to freshHandler. The flags isRecordVideo, isStartRecording, isTalking and isSpeaking are
 * shared by the click handlers, the video callback and onDestroy.
 */
package hsl.p2pipcam.activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageView;
import android.widget.LinearLayout;

import lorsavo.p2pipcam.R;

import hsl.p2pipcam.component.MyRender;
import hsl.p2pipcam.component.MyRender.RenderListener;
import hsl.p2pipcam.manager.Device;
import hsl.p2pipcam.manager.DeviceManager;
import hsl.p2pipcam.manager.listener.PlayListener;
import hsl.p2pipcam.util.CustomBufferData;
import hsl.p2pipcam.util.CustomBufferHead;
import hsl.p2pipcam.util.FileHelper;
import hsl.p2pipcam.util.VideoRecorder;

import java.nio.ByteBuffer;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class DoorbellPlayActivity extends BaseActivity implements OnClickListener,OnTouchListener,
		PlayListener, RenderListener {

	/**
	 * Start code written into the head of every audio chunk that callBackAudioData wraps.
	 */
	private static final int AUDIO_BUFFER_START_CODE = 0x00FF00FF;
	
	private DeviceManager deviceManager;
	private Device device;
	private OptThread optThread;
	private MyRender myRender;
	private GLSurfaceView glSurfaceView;
	private VideoRecorder videoRecorder;
	
	private LinearLayout progressLayout;
	private int width;
	private int height;
	private boolean isChange = false;
	/**
	 * True while no recording is running. recordVideo clears it to start and sets it back on stop,
	 * and callBackVideoData forwards frames only while it is false.
	 */
	private boolean isRecordVideo = true;
	/**
	 * Set by callBackVideoData when frames arrive after a start. While it is true, the talk button
	 * and a new recording start are refused.
	 */
	private boolean isStartRecording = false;
	/**
	 * True means the next openAudio call starts playback; false means it stops it.
	 */
	private boolean isAudio = true;
	/**
	 * Recording start time in milliseconds, used by recordVideo to refuse a stop within 10 s.
	 */
	private long curRecordVideoTime = 0;
	private String videoPath;
	private ImageView doorbell_status_item,doorbell_takephoto_item,doorbell_record_item,doorbell_talk_item;
	/**
	 * Records the last lock command sent: true after {"cmd":1}, false after {"cmd":0}.
	 */
	private boolean isLock = false;
	private AnimationDrawable animationDrawable;
	private AnimationDrawable recordAnimationDrawable;
	private boolean isTalking = false;
	/**
	 * Set on the first talk press and never cleared, so onDestroy then releases the talk recorder.
	 */
	private boolean isSpeaking = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doorbell_play_screen1);
		
		initView();
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.setPlayListener(this);
		String did = getIntent().getStringExtra("did");
		// The device must be set before the worker starts, because every tag the worker runs calls
		// it.
		device = deviceManager.getDevice(did);
		device.setRender(myRender);
		device.initRecorder();
		
		setTitleText(device.getDeviceModel().getDevName());
		optThread = new OptThread();
		optThread.start();
		// Tag 0 starts the stream, sets two camera parameters and starts audio playback, all on
		// the worker.
		optThread.notifyOpt(0);
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		deviceManager.removeListener(this);
		// The stop tag is queued before stopTask, so it is waiting when the worker wakes. The
		// worker handles every tag still queued before it ends.
		optThread.notifyOpt(1);
		optThread.stopTask();
		optThread = null;
		// releaseRecord runs only if talk was used during this screen's life.
		if(isSpeaking){
			device.releaseRecord();
		}
		device.stopPlayAudio();
	}

	private void initView(){
		initHeaderView();
		hideFunction();
		setBackText(getResources().getString(R.string.back));
		
		glSurfaceView = (GLSurfaceView) findViewById(R.id.doorbell_glsurfaceview);
		myRender = new MyRender(glSurfaceView);
		myRender.setListener(this);
		glSurfaceView.setRenderer(myRender);
		progressLayout = (LinearLayout) findViewById(R.id.progressLayout);
		doorbell_status_item = (ImageView) this.findViewById(R.id.doorbell_status_item);
		doorbell_takephoto_item = (ImageView) this.findViewById(R.id.doorbell_takephoto_item);
		doorbell_record_item = (ImageView) this.findViewById(R.id.doorbell_record_item);
		doorbell_talk_item = (ImageView) this.findViewById(R.id.doorbell_talk_item);
		doorbell_status_item.setOnClickListener(this);
		doorbell_takephoto_item.setOnClickListener(this);
		doorbell_record_item.setOnClickListener(this);
		doorbell_talk_item.setOnClickListener(this);
	}
	
	private void startAnimation() {
		doorbell_talk_item.setImageResource(R.drawable.speak_anim);
		animationDrawable = (AnimationDrawable) doorbell_talk_item.getDrawable();
		animationDrawable.start();
	}
	private void stopAnimation() {
		if (animationDrawable != null && animationDrawable.isRunning()) {
			animationDrawable.stop();
		}
		doorbell_talk_item.setImageResource(R.drawable.doorbell_talking_icon);
	}
	private void startRAnimation() {
		doorbell_record_item.setImageResource(R.drawable.recording_anim);
		recordAnimationDrawable = (AnimationDrawable) doorbell_record_item.getDrawable();
		recordAnimationDrawable.start();
	}
	private void stopRAnimation() {
		if (recordAnimationDrawable != null && recordAnimationDrawable.isRunning()) {
			recordAnimationDrawable.stop();
		}
		doorbell_record_item.setImageResource(R.drawable.doorbell_recorder_selector1);
	}
	/**
	 * Bound to the looper of the thread that built the activity, so callbacks post here instead of
	 * touching views. Message 0 hides the loading bar, and 3 closes the screen and queues a stream
	 * stop; 1 and 2 change nothing here.
	 */
	private Handler freshHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				progressLayout.setVisibility(View.GONE);
			}else if (msg.what==1) {
			} else if (msg.what==2) {
			}else if (msg.what==3) {
				finish();
				if(optThread!=null){
					optThread.notifyOpt(1);
				}
			}
		}
	};

	@SuppressLint("NewApi")
	public boolean onTouch(View v, MotionEvent event) {
		if(event.getAction()==MotionEvent.ACTION_DOWN){
			device.stopPlayAudio();
			device.startTalk();
			device.stopTalk();
			device.startTalk();
			startAnimation();
		}else if(event.getAction()==MotionEvent.ACTION_UP){
			device.stopTalk();
			device.startPlayAudio();
			stopAnimation();
		}
		return false;
	}
	
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.doorbell_status_item) {
			// An open talk session is ended first, so audio playback is running again when the
			// lock command goes out.
			if(isTalking){
				isTalking = false;
				device.stopTalk();
				device.startPlayAudio();
				stopAnimation();
			}
			try {
				// Each press flips the lock state, sends the matching JSON command and swaps the
				// icon.
				if(!isLock){
					isLock = true;
					JSONObject obj = new JSONObject();
					obj.put("cmd", 1);
					device.setDoorBellOnOff(obj.toString());
					doorbell_status_item.setImageResource(R.drawable.open_door_icn);
				}else {
					isLock = false;
					JSONObject obj = new JSONObject();
					obj.put("cmd", 0);
					device.setDoorBellOnOff(obj.toString());
					doorbell_status_item.setImageResource(R.drawable.close_door_icon);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if (id == R.id.doorbell_takephoto_item) {
			takePicture();
		} else if (id == R.id.doorbell_record_item) {
			recordVideo();
		} else if (id == R.id.doorbell_talk_item) {
			// Talk is refused while frames are being recorded.
			if(isStartRecording){
				showToast(getResources().getString(R.string.ptz_takevideo_show));
			}else {
				isSpeaking = true;
				// Each press toggles talk, using the same start, stop, start order as onTouch.
				if(!isTalking){
					isTalking = true;
					device.stopPlayAudio();
					device.startTalk();
					device.stopTalk();
					device.startTalk();
					startAnimation();
				}else{
					isTalking = false;
					device.stopTalk();
					device.startPlayAudio();
					stopAnimation();
				}
			}
		}
	}
	
	
	
	@SuppressLint("NewApi")
	private void openAudio(){
		if(isAudio){
			isAudio = false;
			device.startPlayAudio();
		}else {
			isAudio = true;
			device.stopPlayAudio();
			freshHandler.sendEmptyMessageDelayed(2, 2000);
		}
	}
	
	private void takePicture(){
		// Setting the render flag makes the next frame arrive in takePicture(byte[], int, int),
		// which saves it. The shutter sound player releases itself when it completes. Without a
		// mounted card only a toast is shown.
		if (FileHelper.isSDCardMounted()) {
			myRender.setTakePicture(true);
			try {
				MediaPlayer mediaPlayer = MediaPlayer.create(this, R.raw.photoshutter);
				mediaPlayer.start();
				mediaPlayer.setOnCompletionListener(MediaPlayer::release);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			freshHandler.sendEmptyMessageDelayed(2, 2000);
		}else{
			showToast(getResources().getString(R.string.local_picture_show_sd));
		}
	}
	
	@SuppressLint("NewApi")
	private void recordVideo(){
		// Start queues tag 4, so the VideoRecorder is built on the worker with the stored frame
		// size. Stop is refused for the first 10 s: a press 4 s in shows a toast, while one at 12
		// s stops the recorder, resets both flags and restores the icon.
		if (isRecordVideo) {
			// 开始录像
			if (!isStartRecording) {
				isRecordVideo = false;
				curRecordVideoTime = System.currentTimeMillis();
				startRAnimation();
				optThread.notifyOpt(4);
			}
		}else {
			if (System.currentTimeMillis()
					- curRecordVideoTime < 10 * 1000) {
				showToast(getResources().getString(R.string.play_videoing_show));
			}else {
				videoRecorder.stopRecorder();
				isRecordVideo = true;
				isStartRecording = false;
				stopRAnimation();
			}
		}
	}
	
	
	@Override
	public void cameraGetParamsResult(long userid, String strCameraParam) {
		
	}
	@Override
	public void callBackAudioData(long userid, byte[] buffer, int size) {
		// Audio for other user ids is ignored. Each chunk is wrapped with a head carrying its size
		// and start code before it goes to the device.
		if(userid==device.getUserid()){
			CustomBufferHead customBufferHead = new CustomBufferHead();
			final CustomBufferData customBufferData = new CustomBufferData();
			customBufferHead.length = size;
			customBufferHead.startcode = AUDIO_BUFFER_START_CODE;
			customBufferData.head = customBufferHead;
			customBufferData.data = buffer;
			device.addAudioData(customBufferData);
		}
	}
	@Override
	public void callBackVideoData(long userid, byte[] buffer, int type, int size) {
		// While recording, every frame marks recording as started and goes to the recorder. Frames
		// that arrive before tag 4 has built it are dropped, and message 1 is posted per frame.
		if(userid==device.getUserid()){
			if (!isRecordVideo) {
				isStartRecording = true;
				if (videoRecorder!=null) {
					videoRecorder.callBackVideoData(buffer, type, size);
				}
				freshHandler.sendEmptyMessage(1);
			}
		}
	}
	
	/**
	 * A single worker that runs queued tags one at a time. The device calls run while the queue
	 * lock is held, so notifyOpt from the UI thread waits for the current tag to finish.
	 */
	private class OptThread extends Thread {
		private boolean isRunning = true;

		private Vector<Integer> queue = new Vector<Integer>();

		public OptThread() {

		}

		@Override
		public void run() {
			// After stopTask the loop keeps going until the queue is empty, so tags queued before
			// the stop still run.
			while (isRunning || !queue.isEmpty()) {
				synchronized (queue) {
					// Waits only when the queue is empty. The second empty check covers a wake
					// from stopTask with nothing queued.
					if (queue.isEmpty()) {
						try {
							queue.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					if (!queue.isEmpty()) {
						int tag = queue.remove(0);
						if (tag == 0) {
							device.startPlayStream(1);
							device.setCameraParam(13, 1024);
							device.setCameraParam(6, 15);
							device.startPlayAudio();
						} else if (tag == 1) {
							// Stopping the stream also closes a recording still running.
							if (videoRecorder != null) {
								videoRecorder.stopRecorder();
							}
							device.stopPlayAudio();
							device.stopPlayStream();
						}else if (tag == 4) {
							// Built with height then width, as stored by initComplete; created on
							// the worker, not the UI thread.
							videoRecorder = new VideoRecorder(device,DoorbellPlayActivity.this,height,width);
							videoRecorder.start();
						}
					}
				}
			}
		}

		public void notifyOpt(int tag) {
			synchronized (queue) {
				queue.add(tag);
				queue.notify();
			}
		}

		public void stopTask() {
			synchronized (queue) {
				isRunning = false;
				queue.notify();
			}
		}
	}
	
	@Override
	public void initComplete(int modelIndex, int width, int height) {
		if (!isChange) {
			this.width = width;
			this.height = height;
			freshHandler.sendEmptyMessage(0);
		}
	}
	
	@Override
	public void takePicture(byte[] dataBuffer, int width, int height) {
		// RGB565 uses 2 bytes per pixel, so a 640x480 frame needs 614400 bytes. The YUV420 frame
		// is converted into this array and then copied into the bitmap.
		byte[] rgb = new byte[width * height * 2];
		device.YUV420ToRGB565(dataBuffer, rgb, width, height);
		ByteBuffer buffer = ByteBuffer.wrap(rgb);
		Bitmap bmp = Bitmap.createBitmap(width, height, Config.RGB_565);
		bmp.copyPixelsFromBuffer(buffer);
		device.savePicture(this, bmp);
	}
	
	@Override
	public void smartAlarmCodeGetParamsResult(long userid, String strCameraParam) {
		
	}
	@Override
	public void smartAlarmNotify(long userid, String strCmd) {
		
	}

}
