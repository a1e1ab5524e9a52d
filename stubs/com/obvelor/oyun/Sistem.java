package com.obvelor.oyun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.obvelor.arkaplan.AlparArkaPlanServisi;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Stand-in for the parts of the Android system that Robolectric leaves to its caller; not a real
 * device. It installs the game's activity as the app's launcher, and runs the services that the
 * app starts: one instance of AlparArkaPlanServisi that gets every start, destroyed once it has
 * stopped itself.
 */
public final class Sistem
{
	private static ServiceController<AlparArkaPlanServisi> s_kHizmet = null;
	private static int s_iBaslatma = 0;

	/** Oyunu başlatıcı etkinlik olarak kurar ve görünür açar */
	public static ActivityController<OyunEtkinligi> oyunuAc(Intent kNiyet)
	{
		Application kUygulama = RuntimeEnvironment.getApplication();
		ComponentName kAd = new ComponentName(kUygulama, OyunEtkinligi.class);
		ShadowPackageManager kPaketler = shadowOf(kUygulama.getPackageManager());
		kPaketler.addActivityIfNotPresent(kAd);
		IntentFilter kSuzgec = new IntentFilter(Intent.ACTION_MAIN);
		kSuzgec.addCategory(Intent.CATEGORY_LAUNCHER);
		kPaketler.addIntentFilterForActivity(kAd, kSuzgec);
		return Robolectric.buildActivity(OyunEtkinligi.class, kNiyet).setup();
	}

	/** Ana iş parçacığındaki işleri yürütür, sonra başlatılan hizmetleri çalıştırır */
	public static void isle()
	{
		shadowOf(Looper.getMainLooper()).idle();
		Intent kNiyet;
		do
		{
			// Kendini durduran hizmet yıkılır; sonraki başlatma yenisini kurar
			if (s_kHizmet != null && shadowOf(s_kHizmet.get()).isStoppedBySelf())
			{
				s_kHizmet.destroy();
				s_kHizmet = null;
			}
			kNiyet = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (kNiyet != null)
			{
				if (s_kHizmet == null) s_kHizmet = Robolectric.buildService(AlparArkaPlanServisi.class, kNiyet).create();
				s_kHizmet.withIntent(kNiyet).startCommand(0, ++s_iBaslatma);
			}
		}
		while (kNiyet != null);
	}

	/** Çalışan hizmet; yoksa null */
	public static AlparArkaPlanServisi hizmet()
	{
		return s_kHizmet != null ? s_kHizmet.get() : null;
	}

	/** Sistemin hizmeti kendiliğinden durdurması */
	public static void hizmetiDurdur()
	{
		s_kHizmet.destroy();
		s_kHizmet = null;
	}
}
