/*
 * Shows a doorbell camera's live stream through an OpenGL renderer, with buttons for
 * press-to-talk, snapshots, recording, a door lock command and hang-up. Each action is reported in
 * an on-screen notice line. onCreate finds the device by the "did" extra, registers as the play
 * listener and queues stream start on OptThread, a worker that runs start, stop and recorder
 * creation in queued order. Stream and render callbacks pass view changes to freshHandler, whose
 * delayed messages hide the notice or close the screen. The recording flags are shared by the
 * buttons and the video callback.
 */
package hsl.p2pipcam.activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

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

public class DoorbellPlayActivity1 extends BaseActivity implements OnClickListener,OnTouchListener,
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
	private TextView title_item,notice_item;
	private Button speakBtn,photoBtn,recorderBtn,dockBtn,callBtn;
	private VideoRecorder videoRecorder;
	
	private LinearLayout progressLayout;
	private int width;
	private int height;
	private boolean isChange = false;
	/**
	 * True while no recording is running; callBackVideoData forwards frames only while it is
	 * false.
	 */
	private boolean isRecordVideo = true;
	/**
	 * Set by the video callback once frames arrive after a start. While it is true, the call
	 * button and a new start are refused.
	 */
	private boolean isStartRecording = false;
	/**
	 * True means the next openAudio call starts playback; false means it stops it.
	 */
	private boolean isAudio = true;
	private long curRecordVideoTime = 0;
	private String videoPath;
	
	/**
	 * Records the last lock command sent: true after {"cmd":1}, false after {"cmd":0}.
	 */
	private boolean isLock = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doorbell_play_screen);
		
		initView();
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.setPlayListener(this);
		String did = getIntent().getStringExtra("did");
		device = deviceManager.getDevice(did);
		device.setRender(myRender);
		// The device must be set before the worker starts, since every tag it runs calls the
		// device.
		device.initRecorder();
		
		title_item.setText(device.getDeviceModel().getDevName());
		optThread = new OptThread();
		optThread.start();
		optThread.notifyOpt(0);
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		deviceManager.removeListener(this);
		// The stop tag is queued before stopTask so it is present when the worker wakes. Tags left
		// over are handled before the worker ends.
		optThread.notifyOpt(1);
		optThread.stopTask();
		optThread = null;
		// Unlike the status-icon screen, the talk recorder is released whether or not talk was
		// used.
		device.releaseRecord();
		device.stopPlayAudio();
	}

	private void initView(){
		title_item = (TextView) this.findViewById(R.id.title_item);
		glSurfaceView = (GLSurfaceView) findViewById(R.id.doorbell_glsurfaceview);
		myRender = new MyRender(glSurfaceView);
		myRender.setListener(this);
		glSurfaceView.setRenderer(myRender);
		progressLayout = (LinearLayout) findViewById(R.id.progressLayout);
		speakBtn = (Button) findViewById(R.id.doorbell_speak_btn);
		photoBtn = (Button) findViewById(R.id.doorbell_photo_btn);
		recorderBtn = (Button) findViewById(R.id.doorbell_recorder_btn);
		dockBtn = (Button) findViewById(R.id.doorbell_dock_btn);
		callBtn = (Button) findViewById(R.id.doorbell_call_btn);
		notice_item = (TextView) findViewById(R.id.notice_item);
		// Only the speak button uses touch; the other buttons react to clicks.
		speakBtn.setOnTouchListener(this);
		photoBtn.setOnClickListener(this);
		recorderBtn.setOnClickListener(this);
		dockBtn.setOnClickListener(this);
		callBtn.setOnClickListener(this);
	}
	/**
	 * Shows text in the notice line until message 2 or hideToastMsg hides it.
	 */
	private void showToastMsg(String msg){
		notice_item.setVisibility(View.VISIBLE);
		notice_item.setText(msg);
	}
	private void hideToastMsg(){
		notice_item.setVisibility(View.GONE);
	}
	
	/**
	 * Bound to the looper of the thread that built the activity, so stream callbacks post here.
	 * Message 0 hides the loading bar, 1 shows the card notice, 2 hides the notice, and 3 closes
	 * the screen and queues a stream stop.
	 */
	private Handler freshHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				progressLayout.setVisibility(View.GONE);
			}else if (msg.what==1) {
				showToastMsg(getResources().getString(R.string.sdcard_2_inserted));
			} else if (msg.what==2) {
				hideToastMsg();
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
			showToastMsg(getResources().getString(R.string.doorbell_speaker_lable));
			device.stopPlayAudio();
			device.startTalk();
			device.stopTalk();
			device.startTalk();
			speakBtn.setBackgroundResource(R.drawable.doorbell_speak_pressed);
		}else if(event.getAction()==MotionEvent.ACTION_UP){
			hideToastMsg();
			device.stopTalk();
			device.startPlayAudio();
			speakBtn.setBackgroundResource(R.drawable.doorbell_speak_normal);
		}
		return false;
	}
	
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.doorbell_photo_btn) {
			takePicture();
		} else if (id == R.id.doorbell_recorder_btn) {
			recordVideo();
		} else if (id == R.id.doorbell_dock_btn) {
			try {
				// Each press flips the lock state, sends the matching JSON command and shows its
				// notice. The notice is hidden 2 s later whether or not the JSON step failed.
				if(!isLock){
					showToastMsg(getResources().getString(R.string.doorbell_lock_lable));
					isLock = true;
					JSONObject obj = new JSONObject();
					obj.put("cmd", 1);
					device.setDoorBellOnOff(obj.toString());
				}else {
					isLock = false;
					JSONObject obj = new JSONObject();
					obj.put("cmd", 0);
					device.setDoorBellOnOff(obj.toString());
					showToastMsg(getResources().getString(R.string.doorbell_unlock_lable));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			freshHandler.sendEmptyMessageDelayed(2, 2000);
		} else if (id == R.id.doorbell_call_btn) {
			// Hang-up is refused while recording. Otherwise message 3 closes the screen 1 s after
			// the notice appears.
			if(isStartRecording){
				showToast(getResources().getString(R.string.ptz_takevideo_show));
			}else {
				showToastMsg(getResources().getString(R.string.doorbell_hang_up_lable));
				freshHandler.sendEmptyMessageDelayed(3, 1000);
			}
		}
	}
	
	
	
	@SuppressLint("NewApi")
	private void openAudio(){
		if(isAudio){
			isAudio = false;
			device.startPlayAudio();
			showToastMsg(getResources().getString(R.string.doorbell_open_audio_lable));
		}else {
			isAudio = true;
			device.stopPlayAudio();
			showToastMsg(getResources().getString(R.string.doorbell_close_audio_lable));
			freshHandler.sendEmptyMessageDelayed(2, 2000);
		}
	}
	
	private void takePicture(){
		// Setting the render flag sends the next frame to takePicture(byte[], int, int) for
		// saving. The shutter player releases itself when it completes, and the success notice is
		// hidden after 2 s.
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
			showToastMsg(getResources().getString(R.string.ptz_takepic_ok));
			freshHandler.sendEmptyMessageDelayed(2, 2000);
		}else{
			showToast(getResources().getString(R.string.local_picture_show_sd));
		}
	}
	
	@SuppressLint("NewApi")
	private void recordVideo(){
		if (isRecordVideo) {
			// 开始录像
			if (!isStartRecording) {
				isRecordVideo = false;
				curRecordVideoTime = System.currentTimeMillis();
				recorderBtn.setBackgroundResource(R.drawable.doorbell_recorder_pressed);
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
				freshHandler.sendEmptyMessageDelayed(2, 1000);
				recorderBtn.setBackgroundResource(R.drawable.doorbell_recorder_normal);
			}
		}
	}
	
	
	@Override
	public void cameraGetParamsResult(long userid, String strCameraParam) {
		
	}
	@Override
	public void callBackAudioData(long userid, byte[] buffer, int size) {
		// Audio for other user ids is ignored. Each chunk is wrapped with a head carrying its size
		// and start code.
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
		// While recording, every frame marks recording as started and goes to the recorder if tag
		// 4 has built it. Message 1 is posted per frame, which keeps the card notice shown.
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
	 * A single worker that runs queued tags one at a time. run holds the queue lock while it calls
	 * the device, so notifyOpt waits for the current tag to finish.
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
							// Built with height then width, as stored by initComplete.
							videoRecorder = new VideoRecorder(device,DoorbellPlayActivity1.this,height,width);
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
		// RGB565 takes 2 bytes per pixel: a 640x480 frame needs 614400 bytes. The converted pixels
		// are copied into the bitmap, which the device saves.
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
