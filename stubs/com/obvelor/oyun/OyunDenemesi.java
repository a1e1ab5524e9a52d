package com.obvelor.oyun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.service.notification.StatusBarNotification;

import com.obvelor.arkaplan.AlparArkaPlan;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Stand-in for the game, not the game: makes the calls that the game's C# side makes, in its
 * order, under Robolectric, and prints each answer with the notifications and activities that
 * came of it. Run by `mvn test -Dtest=OyunDenemesi`; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class OyunDenemesi
{
	/** The game's localized texts, by the M_* indexes of AlparArkaPlan */
	public static final String[] METINLER =
	{
		"Otomatik avlanma", "Otomatik avlanma sürerken gösterilir", "Otomatik avlanma sürüyor",
		"Boss: %d", "Kalan: %s", "%d sa %d dk", "%d dk", "Durdur", "Oyuna dön", "Öldün",
		"Karakterin öldü, avlanma bitti", "Oto-av kapalı", "Oto-av kapandı, avlanma bitti",
		"Süre doldu", "Avlanmayı durdurdun", "Avlanma durdu", "Bağlantı koptu",
		"Yeniden başlatmak için oyuna dön", "Toplam: %s", "Karakterin öldü", "Işınlandın",
		"Pil kısıtı açık"
	};

	@Test
	public void oyna() throws Exception
	{
		ActivityController<OyunEtkinligi> kDenetim = Sistem.oyunuAc(null);
		Activity kOyun = kDenetim.get();

		AlparArkaPlan.baglam(kOyun);
		yaz("baglam", null);
		AlparArkaPlan.etkin(kOyun, true, "Oyun");
		yaz("etkin", null);
		yaz("gorevBaslat", AlparArkaPlan.gorevBaslat(kOyun, METINLER, 2 * 60000L));
		yaz("gorevTik", AlparArkaPlan.gorevTik(-1, 0, 1));
		yaz("gorevTik", AlparArkaPlan.gorevTik(20, 2, 1));
		yaz("gorevTik", AlparArkaPlan.gorevTik(19, 3, 2));
		AlparArkaPlan.gorevTazele();
		yaz("gorevTazele", null);

		// Oyun arka plana geçer
		kDenetim.pause().stop();
		AlparArkaPlan.pm(kOyun, "Mesajlar", "Ayşe", "Selam");
		AlparArkaPlan.pm(kOyun, "Mesajlar", "Mehmet", "Ava gel");
		yaz("pm", null);
		yaz("durum", AlparArkaPlan.durum());
		kDenetim.restart().resume();
		yaz("(oyun gorundu)", null);

		File kDosya = new File(kOyun.getFilesDir(), "destek.txt");
		FileOutputStream kCikti = new FileOutputStream(kDosya);
		kCikti.write(AlparArkaPlan.durum().getBytes(StandardCharsets.UTF_8));
		kCikti.close();
		yaz("dosyaPaylas", AlparArkaPlan.dosyaPaylas(kOyun, kDosya.getPath(), "Destek", "905551112233"));

		yaz("pilTasarrufuAyariniAc", AlparArkaPlan.pilTasarrufuAyariniAc(kOyun));
		yaz("pilAyariniAc", AlparArkaPlan.pilAyariniAc(kOyun));
		yaz("arkaPlanAyariniAc", AlparArkaPlan.arkaPlanAyariniAc(kOyun));
		AlparArkaPlan.bildirimAyarlariniAc(kOyun);
		yaz("bildirimAyarlariniAc", null);
		yaz("pilMuaf", AlparArkaPlan.pilMuaf(kOyun));
		yaz("bildirimDurumu", AlparArkaPlan.bildirimDurumu());
		yaz("pilKisiti", AlparArkaPlan.pilKisiti());
		yaz("oncekiCikis", "\"" + AlparArkaPlan.oncekiCikis() + "\"");
		AlparArkaPlan.gorevBitir(4);
		yaz("gorevBitir", null);
		yaz("gorevTik", AlparArkaPlan.gorevTik(-1, 0, 1));
		yaz("durum", AlparArkaPlan.durum());
	}

	/** Çağrının sonucunu, ardından gelen etkinlikleri ve bildirimleri yazar */
	private static void yaz(String strCagri, Object kSonuc)
	{
		System.out.println(strCagri + (kSonuc != null ? " -> " + kSonuc : ""));
		Sistem.isle();

		Context kUygulama = RuntimeEnvironment.getApplication();
		Intent kNiyet;
		while ((kNiyet = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
		{
			System.out.println("  etkinlik: " + kNiyet + " " + kNiyet.getExtras());
			Uri kUri = kNiyet.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
			if (kUri == null) continue;
			try (InputStream kGirdi = kUygulama.getContentResolver().openInputStream(kUri))
			{
				System.out.println("  " + kUri + " okundu: " + new String(kGirdi.readAllBytes(), StandardCharsets.UTF_8));
			}
			catch (Exception exErr) { System.out.println("  " + kUri + " okunamadi: " + exErr); }
		}

		NotificationManager kYonetici = (NotificationManager) kUygulama.getSystemService(Context.NOTIFICATION_SERVICE);
		for (StatusBarNotification kBildirim : kYonetici.getActiveNotifications())
		{
			Notification kB = kBildirim.getNotification();
			System.out.println("  bildirim " + kBildirim.getId() + ": " + kB.extras.get(Notification.EXTRA_TITLE)
				+ " | " + kB.extras.get(Notification.EXTRA_TEXT) + " | " + kB.extras.get(Notification.EXTRA_SUB_TEXT));
		}
	}
}
