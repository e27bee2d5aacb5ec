/*
 * Turns accelerometer samples into shake callbacks. start registers this object with the sensor
 * service at game rate. Each sample that arrives at least 50 ms after the last counted one is
 * compared with the previous sample, and the listener fires when the change per millisecond is
 * large enough. stop needs start to have run first, since it uses the sensor manager that start
 * obtains, and a listener must be set before shakes arrive.
 */
package com.game.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Vibrator;

/**
 * ShakeDetector Android手机上的摇晃检测器 <br>
 * 原理是利用加速度传感器，根据相邻两次采样的变化量来检测晃动。
 * <p>
 * 
 * <pre>
 * 例：
 * ShakeDetector m = new ShakeDetector(context);
 * m.setListener(new ShakeListener()
 * {
 * 	&#064;Override
 * 	public void onShake()
 * 	{
 * 		Log.i(&quot;&quot;, &quot;Shake OK&quot;);
 * 	}
 * });
 * m.start();
 * </pre>
 */
public final class ShakeDetector implements SensorEventListener {
	private Context context;
	private SensorManager sensorManager;
	private Sensor accelerometer;
	public Vibrator vibrator;

	public ShakeDetector(Context context) {
		this.context = context;
	}

	public final void start() {
		this.sensorManager = (SensorManager) this.context
				.getSystemService(Context.SENSOR_SERVICE);

		this.vibrator = (Vibrator) this.context
				.getSystemService(Context.VIBRATOR_SERVICE);

		if (this.sensorManager != null) {
			this.accelerometer = sensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}

		if (this.accelerometer != null) {
			sensorManager.registerListener(this, this.accelerometer,
					SensorManager.SENSOR_DELAY_GAME);
		}
	}
	
	private ShakeListener listener;
	public final void setListener(ShakeListener l)
	{
		this.listener = l;
	}
	
	public final void stop()
	{
		this.sensorManager.unregisterListener(this);
	}

	// 晃动检测
	private float lastX, lastY, lastZ;
	private long lastTime;
	@Override
	public final void onSensorChanged(SensorEvent event)
	{
		long now = System.currentTimeMillis();
		long MIN_INTERVAL = 50;

		// 检测间隔
		long timeInterval = now - this.lastTime;
		// lastTime starts at 0, so the first sample sees a huge interval, scores near zero and
		// only seeds the last values.
		if (timeInterval < MIN_INTERVAL)
		{
			return;
		}
		this.lastTime = now;

		// 当前重力感应器的xyz坐标
		float x = event.values[SensorManager.DATA_X];
		float y = event.values[SensorManager.DATA_Y];
		float z = event.values[SensorManager.DATA_Z];

		// 加速度= sqrt(dx2 + dy2 + dz2) / dt
		float d = (x - lastX) * (x - lastX) + (y - lastY) * (y - lastY)
				+ (z - lastZ) * (z - lastZ);
		lastX = x;
		lastY = y;
		lastZ = z;
		double acc = Math.sqrt(d) / timeInterval;
		acc *= 10000;
		// Example: a change of length 30 over 100 ms scores 30 / 100 * 10000 = 3000, which is
		// enough to fire.
		if (acc >= 3000)
		{
			this.listener.onShake();
		}
	}

	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy)
	{
		// 不处理
	}
}
