package hsl.p2pipcam.component;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Takes the YUV420 frames of a device and tells its listener the frame size and, when armed, hands
 * it one frame for a picture.
 * STAND-IN renderer: its GL drawing only clears the surface; the real video renderer is not
 * rebuilt here.
 */
public class MyRender implements GLSurfaceView.Renderer
{
	public interface RenderListener
	{
		void initComplete(int modelIndex, int width, int height);

		void takePicture(byte[] dataBuffer, int width, int height);
	}

	private GLSurfaceView glSurfaceView;
	private volatile RenderListener listener;
	private volatile boolean takePicture;
	private int width, height;

	public MyRender(GLSurfaceView glSurfaceView)
	{
		this.glSurfaceView = glSurfaceView;
	}

	public void setListener(RenderListener listener)
	{
		this.listener = listener;
	}

	/**
	 * The next frame is handed to the listener's takePicture once.
	 */
	public void setTakePicture(boolean takePicture)
	{
		this.takePicture = takePicture;
	}

	/**
	 * One frame from the device: on the first frame or a new size the listener's initComplete
	 * runs.
	 */
	public void writeSample(byte[] yuv420, int width, int height)
	{
		RenderListener l = listener;
		if (width != this.width || height != this.height)
		{
			this.width = width;
			this.height = height;
			if (l != null)
			{
				l.initComplete(0, width, height);
			}
		}
		if (takePicture && l != null)
		{
			takePicture = false;
			l.takePicture(yuv420, width, height);
		}
		glSurfaceView.requestRender();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		gl.glClearColor(0f, 0f, 0f, 1f);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		gl.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl)
	{
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
	}
}
