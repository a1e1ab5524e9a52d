/*
 * Checks the helpers that open system settings screens, and the notification, battery and
 * restriction status queries. Each opener returns a number telling which screen it started, and
 * acilan() reads the intent that was actually launched. ShadowBuild switches the reported
 * manufacturer, which picks the list of screens tried. yalniz() limits which intents resolve, so
 * the fallback order shows when earlier screens cannot open.
 */
package com.obvelor.arkaplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

/** The settings screens and the status queries */
public class AyarTest extends OyunTesti
{
	@Test
	public void ekranlarUreticiyeGoreAcilir()
	{
		Activity kEtkinlik = kOyun.get();
		// With this manufacturer, the background-settings opener goes straight to the power usage
		// summary, code 6.
		ShadowBuild.setManufacturer("TECNO");
		assertEquals(6, AlparArkaPlan.arkaPlanAyariniAc(kEtkinlik));
		assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY, acilan().getAction());

		ShadowBuild.setManufacturer("Xiaomi");
		// For this manufacturer, code 1 is an explicit component in another package, and the app's
		// own package is passed in its package_name extra.
		assertEquals(1, AlparArkaPlan.arkaPlanAyariniAc(kEtkinlik));
		Intent kMiui = acilan();
		assertEquals("com.miui.powerkeeper.ui.HiddenAppsConfigActivity", kMiui.getComponent().getClassName());
		assertEquals("com.obvelor.arkaplan", kMiui.getStringExtra("package_name"));

		ShadowBuild.setManufacturer("Google");
		// A manufacturer with no screen of its own gets the app details page, code 3, addressed by
		// a package: URI. The battery and battery-saver openers use the standard settings actions,
		// codes 2 and 4.
		assertEquals(3, AlparArkaPlan.arkaPlanAyariniAc(kEtkinlik));
		assertEquals(Uri.parse("package:com.obvelor.arkaplan"), acilan().getData());
		assertEquals(2, AlparArkaPlan.pilAyariniAc(kEtkinlik));
		assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, acilan().getAction());
		assertEquals(4, AlparArkaPlan.pilTasarrufuAyariniAc(kEtkinlik));
		assertEquals(Settings.ACTION_BATTERY_SAVER_SETTINGS, acilan().getAction());

		// The notification settings intent carries the package in EXTRA_APP_PACKAGE, so it opens
		// the app's own page.
		AlparArkaPlan.bildirimAyarlariniAc(kEtkinlik);
		Intent kBildirim = acilan();
		assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, kBildirim.getAction());
		assertEquals("com.obvelor.arkaplan", kBildirim.getStringExtra(Settings.EXTRA_APP_PACKAGE));
	}

	@Test
	public void acilamayanEkranSonrakineDuser()
	{
		Activity kEtkinlik = kOyun.get();
		Intent kUygulama = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.obvelor.arkaplan"));
		// Each screen added here stays openable for the rest of the test
		ShadowBuild.setManufacturer("Google");
		yalniz(kUygulama);
		// Only the app details page resolves, so the battery opener skips its standard screen (2)
		// and falls back to that page (3).
		assertEquals(3, AlparArkaPlan.pilAyariniAc(kEtkinlik));

		ShadowBuild.setManufacturer("Redmi");
		yalniz(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
		// Once the battery optimization list resolves, it is the first openable screen for this
		// manufacturer, so both openers return 2.
		assertEquals(2, AlparArkaPlan.arkaPlanAyariniAc(kEtkinlik));
		assertEquals(2, AlparArkaPlan.pilTasarrufuAyariniAc(kEtkinlik));

		ShadowBuild.setManufacturer("Infinix");
		yalniz(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.transsion.phonemaster"));
		// The launcher of a system tool package becomes reachable once it resolves, and is
		// reported as code 5.
		assertEquals(5, AlparArkaPlan.arkaPlanAyariniAc(kEtkinlik));
	}

	@Test
	public void hicbirEkranAcilamazsa0()
	{
		ShadowBuild.setManufacturer("itel");
		// Calling yalniz() with no intents makes every start fail, so both openers report 0.
		yalniz();
		assertEquals(0, AlparArkaPlan.arkaPlanAyariniAc(kOyun.get()));
		assertEquals(0, AlparArkaPlan.pilTasarrufuAyariniAc(kOyun.get()));
	}

	@Test
	public void bildirimPilVeKisitDurumu()
	{
		// Bits: 1 permission, 2 app switch, 4 channel not set to none
		assertEquals(2 | 4, AlparArkaPlan.bildirimDurumu());
		shadowOf(kOyun.get().getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		// Granting the permission adds bit 1, so 2 | 4 | 1 gives 7.
		assertEquals(7, AlparArkaPlan.bildirimDurumu());
		kYonetici.createNotificationChannel(new NotificationChannel("alpar_guc", "x", NotificationManager.IMPORTANCE_NONE));
		// A channel with the plug-in's id at IMPORTANCE_NONE drops bit 4, leaving 1 | 2 = 3.
		assertEquals(1 | 2, AlparArkaPlan.bildirimDurumu());
		shadowOf(kYonetici).setNotificationsEnabled(false);
		// Turning the app's notifications off drops bit 2, which leaves only the permission bit.
		assertEquals(1, AlparArkaPlan.bildirimDurumu());

		assertEquals(0, AlparArkaPlan.pilKisiti());
		shadowOf((ActivityManager) kOyun.get().getSystemService(Context.ACTIVITY_SERVICE)).setBackgroundRestricted(true);
		// pilKisiti reports 1 once the activity manager says the app is background-restricted.
		assertEquals(1, AlparArkaPlan.pilKisiti());

		assertFalse(AlparArkaPlan.pilMuaf(kOyun.get()));
		shadowOf((PowerManager) kOyun.get().getSystemService(Context.POWER_SERVICE))
			.setIgnoringBatteryOptimizations("com.obvelor.arkaplan", true);
		// pilMuaf follows the power manager's battery optimization exemption for this package.
		assertTrue(AlparArkaPlan.pilMuaf(kOyun.get()));
	}
}
