/*
 * Checks rules of the app's helpers directly, without the stub server. It covers how
 * SharedPreferenceUtil stores, reads back and wipes the saved account, which replies the PaseUtil
 * parsers refuse and how each one reports a refusal, and how long ADSReceiver and
 * TimingUpApkReceiver wait after their last run before begin returns true. Each test calls the app
 * code under Robolectric, which gives the test its own default shared preferences.
 */
package com.pelravik.androidmaster.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import com.pelravik.androidmaster.filemanager.methods.PaseUtil;
import com.pelravik.androidmaster.filemanager.methods.SharedPreferenceUtil;
import com.pelravik.androidmaster.filemanager.receiver.ADSReceiver;
import com.pelravik.androidmaster.filemanager.receiver.TimingUpApkReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

	/**
	 * One day in milliseconds; the L suffix makes the whole product a long.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;

	@Test
	public void savedAccountIsKeptEncryptedAndReadBackAndANonNumericUidIsWiped() {
		SharedPreferenceUtil.saveFastUuid("10042", "pa55word");
		String stored = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getString("fast_uuid", "");
		// The stored value is ten lowercase hex characters and differs from the id that was given,
		// yet getFastUuid reads back the plain "10042".
		assertTrue(stored.matches("[0-9a-f]{10}"));
		assertNotEquals("3130303432", stored);
		assertEquals("10042", SharedPreferenceUtil.getFastUuid());
		assertEquals("pa55word", SharedPreferenceUtil.getFastPsd());
		// an id not stored reads as empty and wipes nothing
		assertEquals("", SharedPreferenceUtil.getLastLoginUuid());
		assertEquals("10042", SharedPreferenceUtil.getFastUuid());

		// Saving a uid that is not numeric makes both the id and the password read back as empty.
		SharedPreferenceUtil.saveFastUuid("ten", "pa55word");
		assertEquals("", SharedPreferenceUtil.getFastUuid());
		assertEquals("", SharedPreferenceUtil.getFastPsd());
		// Saving a last-login entry does not bring the wiped fast account back; getLastLoginUuid
		// reads that entry separately.
		SharedPreferenceUtil.saveLastLoginInfo("10043", "pa55word", "login");
		assertEquals("", SharedPreferenceUtil.getFastUuid());
		assertEquals("10043", SharedPreferenceUtil.getLastLoginUuid());
	}

	@Test
	public void repliesWithAWrongOrMissingResultAreRefused() {
		// ParseUserInfo accepts only a result of 0. A result of 1, no result at all, or an empty
		// reply all give null.
		assertNull(PaseUtil.ParseUserInfo("{\"result\":1,\"uid\":\"7\"}"));
		assertNull(PaseUtil.ParseUserInfo("{\"uid\":\"7\"}"));
		assertNull(PaseUtil.ParseUserInfo(""));
		assertNull("a string result is not 0", PaseUtil.ParseRegist("{\"result\":\"0\",\"uid\":\"7\"}"));
		assertNull(PaseUtil.Parseresult("{\"result\":2}"));
		// ParseSign reports a refused or result-less reply as an empty string rather than null.
		assertEquals("", PaseUtil.ParseSign("{\"result\":1,\"sign\":\"abc\"}"));
		assertEquals("", PaseUtil.ParseSign("{\"sign\":\"abc\"}"));
		// The ads parser returns an empty list for a non-zero result but null for a reply that has
		// no result.
		assertTrue(PaseUtil.ParseADSInfo("{\"result\":1}").isEmpty());
		assertNull(PaseUtil.ParseADSInfo("{\"valus\":[]}"));
		// Parpwdseresult compares the result as a string, so the number 0 counts as a failure and
		// the string "0" as a success. A reply without any result gives null.
		assertFalse("modify_pw wants the string \"0\"", PaseUtil.Parpwdseresult("{\"result\":0}").isResult());
		assertTrue(PaseUtil.Parpwdseresult("{\"result\":\"0\"}").isResult());
		assertNull(PaseUtil.Parpwdseresult("{\"msg\":\"m\"}"));
	}

	@Test
	public void adsWaitTwoDaysAndUpdateChecksAWeek() {
		Application app = RuntimeEnvironment.getApplication();
		long now = System.currentTimeMillis();
		SharedPreferenceUtil.saveAccuUseUPADSTime(now);
		// A last use at the current time holds the ads back. Two days earlier is enough to let
		// them run, and so is a time a year back set through Calendar.
		assertFalse(new ADSReceiver(app).begin());
		SharedPreferenceUtil.saveAccuUseUPADSTime(now - 2 * DAY);
		assertTrue(new ADSReceiver(app).begin());
		Calendar lastYear = Calendar.getInstance();
		lastYear.add(Calendar.YEAR, -1);
		SharedPreferenceUtil.saveAccuUseUPADSTime(lastYear.getTimeInMillis());
		assertTrue(new ADSReceiver(app).begin());

		// Six days since the last update check is too soon; seven days is enough.
		SharedPreferenceUtil.saveUpdateTime(now - 6 * DAY);
		assertFalse(new TimingUpApkReceiver(app).begin());
		SharedPreferenceUtil.saveUpdateTime(now - 7 * DAY);
		assertTrue(new TimingUpApkReceiver(app).begin());
	}
}
