/*
 * Tests the Sensor actions start and stop against Robolectric's ShadowSensorManager. Sensors are
 * added to the shadow, start is called with an array of sensor type numbers, and events pushed
 * through the shadow come back on callback cb as JSON with type, accuracy and values. A subclass
 * shadow records the rate passed to registerListener, and a last test covers a type the device
 * lacks.
 */
package com.sz.fspmobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class SensorApiTest extends BridgeTestSupport {

	@Test
	public void startAnswersEachSensorEventUntilStop() throws Exception {
		// The shadow lets the test add sensors and push an event to every registered listener.
		ShadowSensorManager sm = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
		Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
		sm.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		sm.addSensor(gyro);
		// Types 1 and 4 are TYPE_ACCELEROMETER and TYPE_GYROSCOPE, both added above. The start
		// call answers 1 rather than 0.
		assertEquals(1, call("Sensor", "start", "[[1, 4]]").getInt("errorCode"));
		sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyro)
				.setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).setValues(new float[] {0.5f, 1f, -2f}).build());
		JSONObject r = lastCallback("cb");
		assertEquals(true, r.getBoolean("keepCallback"));
		// Accuracy 3 is SENSOR_STATUS_ACCURACY_HIGH. The float values serialize as 0.5, 1 and -2,
		// so whole numbers carry no .0.
		assertEquals("{\"type\":4,\"accuracy\":3,\"values\":[0.5,1,-2]}", r.getString("message"));
		assertEquals(0, call("Sensor", "stop", "[]").getInt("errorCode"));
		sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyro).setValues(new float[] {9f}).build());
		// After stop, the last message on cb is OK rather than sensor JSON, so the listener no
		// longer forwards this second event.
		assertEquals("OK", lastCallback("cb").getString("message"));
	}

	/** Type -1 starts every sensor the device has. */
	@Test
	public void startAllTypesAnswersEachSensorsEvents() throws Exception {
		ShadowSensorManager sm = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
		sm.addSensor(accelerometer);
		sm.addSensor(gyro);
		// With -1, both added sensors are registered. The loop checks that each sensor's event
		// arrives carrying that sensor's own type.
		assertEquals(1, call("Sensor", "start", "[[-1]]").getInt("errorCode"));
		for (Sensor sensor : new Sensor[] {accelerometer, gyro}) {
			sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {1f}).build());
			JSONObject r = lastCallback("cb");
			assertEquals(true, r.getBoolean("keepCallback"));
			assertEquals(sensor.getType(), new JSONObject(r.getString("message")).getInt("type"));
		}
	}

	/** Keeps the sampling rate each listener is registered with (on the class the manager really is). */
	@Implements(className = "android.hardware.SystemSensorManager")
	public static class RateShadow extends ShadowSensorManager {
		/**
		 * Static because Robolectric builds the shadow itself. The test clears it just before
		 * start, so only that call's registrations are counted.
		 */
		static final List<Integer> rates = new ArrayList<Integer>();

		@Implementation
		@Override
		protected boolean registerListener(SensorEventListener listener, Sensor sensor, int rate) {
			rates.add(rate);
			// Calls through so the listener is still registered with the shadow manager, as with
			// no extra shadow.
			return super.registerListener(listener, sensor, rate);
		}
	}

	@Test
	@Config(shadows = RateShadow.class)
	public void startRegistersEachSensorAtTheNormalRate() throws Exception {
		ShadowSensorManager sm = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
		sm.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		sm.addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
		RateShadow.rates.clear();
		assertEquals(1, call("Sensor", "start", "[[1, 4]]").getInt("errorCode"));
		// One entry per requested type, each SENSOR_DELAY_NORMAL, in request order.
		assertEquals(Arrays.asList(SensorManager.SENSOR_DELAY_NORMAL, SensorManager.SENSOR_DELAY_NORMAL), RateShadow.rates);
	}

	@Test
	public void startWithAMissingSensorAnswersError() throws Exception {
		// No sensor of type 8 was added, so start fails with code 7 and the message below.
		JSONObject r = call("Sensor", "start", "[[8]]");
		assertEquals(7, r.getInt("errorCode"));
		assertEquals("failed sensor start.", r.getString("message"));
	}
}
