package MILE;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
	@Test
	public void theHostStartsTheMidletAndItsLoopReachesTheLanguageSelect() throws Exception {
		final Phone phone = Phone.start(true);
		try {
			phone.waitFrames(5);
			assertEquals(0, phone.state());
			assertEquals("MILE.MILEENTRY", phone.midlet.getClass().getName());
		} finally {
			phone.stop();
		}
	}
}
