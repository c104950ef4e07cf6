/*
 * Holds the single harness a test uses: start replaces it, and the @After method finishes the last
 * one.
 */
package com.zenlalio.android.coolpadime;

import org.junit.After;

/**
 * A test of the running IME: each start finishes the one before, and the last is finished after
 * the test, so the service's singletons start afresh.
 */
public abstract class ImeTestCase
{
	protected ImeHarness h;

	@After
	public void finishIme()
	{
		// Null when a test never started one, or cleared it itself after finishing it.
		if (h != null)
			h.finish();
	}

	protected void start(int inputType, int imeOptions, String privateImeOptions)
	{
		if (h != null)
			h.finish();
		h = ImeHarness.start(inputType, imeOptions, privateImeOptions);
	}
}
