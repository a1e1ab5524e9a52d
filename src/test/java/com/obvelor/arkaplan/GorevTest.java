/*
 * Drives auto-hunt runs end to end under Robolectric, covering starts, ticks, refreshes and stops,
 * and checks what the foreground service and its notifications show. Time moves either with
 * ShadowSystemClock or by idling the main looper, and idling also fires the service's clock.
 * gorevTik replies pack the remaining seconds above four status bits, as in 120 << 4 | 1. Later
 * tests cover invalid starts, ending when the activity is destroyed, the process-close window, and
 * per-sender message notifications.
 */
package com.obvelor.arkaplan;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Process;
import android.view.View;
import android.service.notification.StatusBarNotification;

import com.obvelor.oyun.OyunDenemesi;
import com.obvelor.oyun.OyunEtkinligi;
import com.obvelor.oyun.Sistem;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;

/** The auto-hunt run, its service and notifications, and the PM notifications */
public class GorevTest extends OyunTesti
{
	@Test
	public void baslayanGorevOnPlandaTiklerVeTazelemeBildirimeGecer() throws Exception
	{
		// Starting returns 1, and the service goes foreground under the running notification's id.
		assertEquals(1, baslat(2 * 60000L));
		assertEquals(AlparArkaPlanServisi.SUREN_KIMLIK, shadowOf(Sistem.hizmet()).getLastForegroundNotificationId());
		Notification kB = bildirim(AlparArkaPlanServisi.SUREN_KIMLIK);
		assertEquals("Otomatik avlanma sürüyor", yazi(kB, Notification.EXTRA_TITLE));
		// Two minutes remain and the boss count starts at zero.
		assertEquals("Kalan: 2 dk · Boss: 0", yazi(kB, Notification.EXTRA_SUB_TEXT));
		assertEquals("Durdur", kB.actions[0].title);
		assertEquals("Oyuna dön", kB.actions[1].title);

		// 119.5 s left reports 120 s; the text, boss and flag go to the notification
		ShadowSystemClock.advanceBy(Duration.ofMillis(500));
		// The reply holds the remaining seconds above four bits, ORed with state 1. The message
		// index picks the content text, and BAYRAK_OLDU adds the death note to the subtext.
		assertEquals(120 << 4 | 1, AlparArkaPlan.gorevTik(AlparArkaPlan.M_ISINLANMA_SEBEP, 3, AlparArkaPlan.BAYRAK_OLDU));
		kB = bildirim(AlparArkaPlanServisi.SUREN_KIMLIK);
		assertEquals("Işınlandın", yazi(kB, Notification.EXTRA_TEXT));
		assertEquals("Kalan: 2 dk · Boss: 3 · Öldün", yazi(kB, Notification.EXTRA_SUB_TEXT));
		// With flags 0 the auto-hunt bit is missing, so the subtext shows the auto-hunt-off note
		// instead.
		AlparArkaPlan.gorevTik(AlparArkaPlan.M_OLDU_SEBEP, 4, 0);
		assertEquals("Kalan: 2 dk · Boss: 4 · Oto-av kapalı",
			yazi(bildirim(AlparArkaPlanServisi.SUREN_KIMLIK), Notification.EXTRA_SUB_TEXT));

		// The time passes with no tick: a refresh shows it
		ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
		// 0.5 s plus 60 s have passed, leaving 59.5 s, which rounds up to 1 dk. The refresh
		// rebuilds the notification without any tick.
		AlparArkaPlan.gorevTazele();
		assertEquals("Kalan: 1 dk · Boss: 4 · Oto-av kapalı",
			yazi(bildirim(AlparArkaPlanServisi.SUREN_KIMLIK), Notification.EXTRA_SUB_TEXT));

		// Back to the game from the notification: reported on one tick only
		Sistem.oyunuAc(shadowOf(kB.actions[1].actionIntent).getSavedIntent());
		// Opening the game through the return action sets YANIT_OYUNA_DON on the next tick's
		// reply, and the following tick no longer carries it.
		assertEquals(AlparArkaPlan.YANIT_OYUNA_DON, AlparArkaPlan.gorevTik(-1, 0, 0) & AlparArkaPlan.YANIT_OYUNA_DON);
		assertEquals(0, AlparArkaPlan.gorevTik(-1, 0, 0) & AlparArkaPlan.YANIT_OYUNA_DON);
	}

	@Test
	public void durdurDugmesiGoreviBitirirBitisBildirimiOyunGorununceKalkar() throws Exception
	{
		baslat(60000L);
		AlparArkaPlanServisi kServis = Sistem.hizmet();
		kOyun.pause().stop();
		// With a run going and the game stopped, the partial wake lock is held.
		assertTrue(AlparArkaPlanServisi.kilitVar());

		// The stop action reaches the service with DURDUR, which ends the run as GOREV_DURDURULDU.
		bildirim(AlparArkaPlanServisi.SUREN_KIMLIK).actions[0].actionIntent.send();
		Sistem.isle();
		// The service stopped itself, removed the running notification and released the lock, and
		// the next tick returns the end state.
		assertTrue(shadowOf(kServis).isStoppedBySelf());
		assertNull(bildirim(AlparArkaPlanServisi.SUREN_KIMLIK));
		assertFalse(AlparArkaPlanServisi.kilitVar());
		assertEquals(AlparArkaPlan.GOREV_DURDURULDU, AlparArkaPlan.gorevTik(-1, 0, 0));

		// The game is not visible, so the end notification is posted. Its total reads 0 dk because
		// no time passed: (0 + 59999) / 60000 = 0.
		Notification kBitis = bildirim(AlparArkaPlanServisi.BITIS_KIMLIK);
		assertEquals("Avlanmayı durdurdun", yazi(kBitis, Notification.EXTRA_TITLE));
		assertEquals("Toplam: 0 dk Yeniden başlatmak için oyuna dön", yazi(kBitis, Notification.EXTRA_TEXT));
		assertEquals(OyunEtkinligi.class.getName(),
			shadowOf(kBitis.contentIntent).getSavedIntent().getComponent().getClassName());

		// Making the game visible again removes the end notification.
		kOyun.restart();
		assertNull(bildirim(AlparArkaPlanServisi.BITIS_KIMLIK));
	}

	@Test
	public void saatYedekPayBitinceTiksizGoreviBitirir()
	{
		baslat(60000L);
		// The service clock runs at minute boundaries; one millisecond before the end plus
		// YEDEK_PAY_MS, the run is still going.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(60000L + AlparArkaPlan.YEDEK_PAY_MS - 1));
		assertTrue(AlparArkaPlan.gorevSuruyor());
		// The final millisecond reaches the limit, and the clock itself ends the run with
		// GOREV_SURE_DOLDU.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
		assertFalse(AlparArkaPlan.gorevSuruyor());
		assertEquals(AlparArkaPlan.GOREV_SURE_DOLDU, AlparArkaPlan.gorevTik(-1, 0, 0));
	}

	@Test
	public void sistemDurdurunca4VeSebebi()
	{
		baslat(60000L);
		// Destroying the service while it still owns the run counts as a system stop, 4, with
		// onDestroy recorded as the reason.
		Sistem.hizmetiDurdur();
		assertTrue(AlparArkaPlan.durum().startsWith("gorev 4 (onDestroy), oyunda evet, hizmet sistem durdurdu"));
	}

	@Test
	public void tikYedekPaydanSonraBitirir()
	{
		// No service here: only the ticks can end the run
		AlparArkaPlan.gorevBaslat(kOyun.get(), OyunDenemesi.METINLER, 60000L);
		ShadowSystemClock.advanceBy(Duration.ofMillis(60000L + AlparArkaPlan.YEDEK_PAY_MS - 1));
		// Ticks alone apply the same limit: the run is still going one millisecond before it, and
		// ended exactly at it.
		assertEquals(AlparArkaPlan.GOREV_SURUYOR, AlparArkaPlan.gorevTik(-1, 0, 0));
		ShadowSystemClock.advanceBy(Duration.ofMillis(1));
		assertEquals(AlparArkaPlan.GOREV_SURE_DOLDU, AlparArkaPlan.gorevTik(-1, 0, 0));
	}

	@Test
	public void gecersizBaslangic5IkinciBaslangicHicbirSeyiDegistirmez()
	{
		// Too few texts or a zero duration are refused with 5.
		assertEquals(5, AlparArkaPlan.gorevBaslat(kOyun.get(), new String[AlparArkaPlan.M_SAYI - 1], 60000L));
		assertEquals(5, AlparArkaPlan.gorevBaslat(kOyun.get(), OyunDenemesi.METINLER, 0));

		assertEquals(1, baslat(60000L));
		int iNesil = AlparArkaPlan.nesil();
		// A second start during a run returns 1 but keeps the first run's generation, duration and
		// texts, so 60 s remain rather than 120.
		assertEquals(1, AlparArkaPlan.gorevBaslat(kOyun.get(), new String[AlparArkaPlan.M_SAYI], 120000L));
		assertEquals(iNesil, AlparArkaPlan.nesil());
		assertEquals(60 << 4 | 1, AlparArkaPlan.gorevTik(-1, 0, 0));
		assertEquals("Otomatik avlanma sürüyor", AlparArkaPlan.gorunum().asMetin[AlparArkaPlan.M_BASLIK]);

		AlparArkaPlan.gorevBitir(AlparArkaPlan.GOREV_DURDURULDU);
		kOyun.pause().stop();
		// Android hides a stopped activity's window
		kOyun.get().getWindow().getDecorView().setVisibility(View.INVISIBLE);
		// With the activity hidden, a new start is refused with 5, and the reason goes into the
		// summary.
		assertEquals(5, AlparArkaPlan.gorevBaslat(kOyun.get(), OyunDenemesi.METINLER, 60000L));
		assertTrue(AlparArkaPlan.durum().startsWith("gorev 5 (etkinlik gorunmuyor)"));
	}

	@Test
	public void gorunurEtkinlikKalmadanYikilinca7IleBiterBildirimBirakmaz()
	{
		baslat(60000L);
		// Destroying the last visible activity ends the run with BITIS_OYUNDAN_CIKTI and stops the
		// service. No end notification follows, because that reason maps to no end text.
		kOyun.pause().stop().destroy();
		Sistem.isle();
		assertEquals(AlparArkaPlan.GOREV_YOK, AlparArkaPlan.gorevTik(-1, 0, 0));
		assertEquals(AlparArkaPlan.BITIS_OYUNDAN_CIKTI, AlparArkaPlan.bitisSebebi());
		assertNull(Sistem.hizmet());
		assertNull(bildirim(AlparArkaPlanServisi.BITIS_KIMLIK));
	}

	@Test
	public void arkaPlandaBitipSessizKalanOyununSureciKapanir()
	{
		// The game calls after the end: the process stays
		baslat(60000L);
		kOyun.pause().stop();
		AlparArkaPlan.gorevBitir(AlparArkaPlan.GOREV_DURDURULDU);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		// A tick after the end shows the game is still calling, so the process is left alive when
		// the close window passes.
		AlparArkaPlan.gorevTik(-1, 0, 0);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(AlparArkaPlan.KAPANIS_KILIDI_MS));
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));

		// The game stays silent after its end call
		kOyun.restart().resume();
		baslat(60000L);
		kOyun.pause().stop();
		AlparArkaPlan.gorevBitir(AlparArkaPlan.GOREV_DURDURULDU);
		// No call comes after the end, so when the close window expires with the game hidden, the
		// process is killed.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(AlparArkaPlan.KAPANIS_KILIDI_MS));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void pmGonderenBasinaBirBildirimOyunGorununceKalkar()
	{
		kOyun.pause().stop();
		AlparArkaPlan.pm(kOyun.get(), "Mesajlar", "Ayşe", "Selam");
		AlparArkaPlan.pm(kOyun.get(), "Mesajlar", "Ayşe", "Orada mısın");
		AlparArkaPlan.pm(kOyun.get(), "Mesajlar", "Mehmet", "Ava gel");
		// Messages arrive with the game hidden, and each sender keeps one notification that shows
		// its latest message.
		Sistem.isle();

		StatusBarNotification[] aBildirimler = kYonetici.getActiveNotifications();
		// Three messages from two senders give two notifications.
		assertEquals(2, aBildirimler.length);
		for (StatusBarNotification kB : aBildirimler)
		{
			boolean bAyse = "Ayşe".equals(yazi(kB.getNotification(), Notification.EXTRA_TITLE));
			assertEquals(bAyse ? "Orada mısın" : "Ava gel", yazi(kB.getNotification(), Notification.EXTRA_TEXT));
			assertEquals(OyunEtkinligi.class.getName(),
				shadowOf(kB.getNotification().contentIntent).getSavedIntent().getComponent().getClassName());
		}

		// Showing the game again clears every message notification.
		kOyun.restart();
		assertEquals(0, kYonetici.getActiveNotifications().length);
	}
}
