/*
 * Writes two keys through the object that v.a(app) returns, one with true and one with false, then
 * calls v.a() and checks that only the first reads back, that a read with a fallback returns the
 * fallback, and that after b the first key reads "2".
 */
package com.batch.android.e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

	@Test
	public void aPersistedValueOutlivesTheInstanceAndARemovedOneFallsBackToItsDefault() {
		Application app = RuntimeEnvironment.getApplication();
		v.a(app).a("tracker.state", "5", true);
		v.a(app).a("memory.only", "1", false);
		v.a();
		assertEquals("5", v.a(app).a("tracker.state"));
		assertNull(v.a(app).a("memory.only"));
		assertEquals("fallback", v.a(app).a("memory.only", "fallback"));

		v.a(app).b("tracker.state");
		v.a();
		assertEquals("2", v.a(app).a("tracker.state"));
	}
}
