package com.obvelor.arkaplan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.service.notification.StatusBarNotification;

import com.obvelor.oyun.OyunDenemesi;
import com.obvelor.oyun.OyunEtkinligi;
import com.obvelor.oyun.Sistem;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Robolectric loads the plug-in once for all tests: each test starts from its first state, with
 * the game open and visible, and the plug-in given the game's activity as the game gives it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class OyunTesti
{
	private static final Map<Field, Object> s_kIlk = new HashMap<Field, Object>();

	ActivityController<OyunEtkinligi> kOyun;
	NotificationManager kYonetici;

	@Before
	public void oyunuAc() throws Exception
	{
		for (Class<?> kSinif : new Class<?>[] { AlparArkaPlan.class, AlparArkaPlanServisi.class, Sistem.class })
			for (Field kAlan : kSinif.getDeclaredFields())
				if (Modifier.isStatic(kAlan.getModifiers()) && !Modifier.isFinal(kAlan.getModifiers()))
				{
					kAlan.setAccessible(true);
					if (s_kIlk.containsKey(kAlan)) kAlan.set(null, s_kIlk.get(kAlan));
					else s_kIlk.put(kAlan, kAlan.get(null));
				}

		kOyun = Sistem.oyunuAc(null);
		AlparArkaPlan.baglam(kOyun.get());
		AlparArkaPlan.etkin(kOyun.get(), true, "oyun");
		kYonetici = (NotificationManager) kOyun.get().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Görevi oyunun metinleriyle başlatır ve hizmeti çalıştırır */
	int baslat(long lSureMs)
	{
		int iSonuc = AlparArkaPlan.gorevBaslat(kOyun.get(), OyunDenemesi.METINLER, lSureMs);
		Sistem.isle();
		return iSonuc;
	}

	Notification bildirim(int iKimlik)
	{
		for (StatusBarNotification kB : kYonetici.getActiveNotifications())
			if (kB.getId() == iKimlik) return kB.getNotification();
		return null;
	}

	/** Oyunun açtığı sıradaki etkinlik; yoksa null */
	Intent acilan()
	{
		return shadowOf(kOyun.get().getApplication()).getNextStartedActivity();
	}

	/** Only the intents named here open: the others throw ActivityNotFoundException */
	void yalniz(Intent... aNiyetler)
	{
		shadowOf(kOyun.get().getApplication()).checkActivities(true);
		for (Intent kNiyet : aNiyetler)
		{
			ResolveInfo kBilgi = new ResolveInfo();
			kBilgi.activityInfo = new ActivityInfo();
			kBilgi.activityInfo.packageName = "android";
			kBilgi.activityInfo.name = "Ekran";
			shadowOf(kOyun.get().getPackageManager()).addResolveInfoForIntent(kNiyet, kBilgi);
		}
	}

	static String yazi(Notification kB, String strAlan)
	{
		return String.valueOf(kB.extras.getCharSequence(strAlan));
	}
}
