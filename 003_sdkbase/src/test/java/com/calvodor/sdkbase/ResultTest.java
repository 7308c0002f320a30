package com.calvodor.sdkbase;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResultTest {
	@Test
	public void codeComesFromErrcodeUnlessSet() {
		Result r = new Result(1);
		r.setJsonResult("{\"errcode\":1010,\"x\":1}");
		assertEquals(1010, r.getResultCode());
		r = new Result(1);
		r.setJsonResult("not json");
		assertEquals(9998, r.getResultCode());
		r = new Result(1);
		r.setJsonResult("{\"x\":1}");
		assertEquals(9998, r.getResultCode());
		// no answer text at all
		assertEquals(9998, new Result(1).getResultCode());
		r = new Result(1);
		r.setResultCode(4);
		r.setJsonResult("{\"errcode\":0}");
		assertEquals(4, r.getResultCode());
	}
}
