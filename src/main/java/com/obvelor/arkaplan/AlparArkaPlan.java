package com.obvelor.arkaplan;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Arka plan desteği: etkinlik yaşam döngüsünü izler, otomatik avlanma
 * görevini on plan hizmetiyle (AlparArkaPlanServisi) yürütür, PM
 * bildirimlerini gösterir ve pil/bildirim ayar ekranlarını açar.
 * durum() ve oncekiCikis() destek dosyası için canlı özet üretir.
 */
public final class AlparArkaPlan implements Application.ActivityLifecycleCallbacks
{
	private AlparArkaPlan() {}

	/**
	 * Oyun etkinliğinden çağrılır. bEtkin oyunun şu an etkin olup olmadığını
	 * bildirir; yaşam döngüsü izleyicisi yalnız ilk çağrıda kurulur.
	 */
	public static void etkin(final Activity kEtkinlik, boolean bEtkin, String strAd)
	{
		if (kEtkinlik == null) return;

		s_bEtkin = bEtkin;

		kEtkinlik.runOnUiThread(new Runnable()
		{
			public void run()
			{
				kur(kEtkinlik);
			}
		});
	}

	/** Herhangi bir başlangıç noktasından çağrılır; bağlamı verir ve
	 * bildirim görünümünü denetletir. */
	public static void baglam(Activity kEtkinlik)
	{
		// Only the first context is kept. ozelDenetle is called even when no context is known yet,
		// and then gets null.
		if (kEtkinlik != null && s_kBaglam == null)
			s_kBaglam = kEtkinlik.getApplicationContext();

		AlparArkaPlanServisi.ozelDenetle(s_kBaglam);
	}

	/**
	 * Runs once per process. The instance check and the registration are under the class lock, so
	 * etkin and gorevBaslat register the callbacks only once between them.
	 */
	private static synchronized void kur(Activity kEtkinlik)
	{
		if (s_kOrnek != null) return;

		s_kOrnek = new AlparArkaPlan();
		s_kBaglam = kEtkinlik.getApplicationContext();

		// Callbacks registered now miss any start that already happened, so the current activity's
		// visibility is seeded here rather than counted.
		s_iGorunen = gorunurMu(kEtkinlik) ? 1 : 0;

		kEtkinlik.getApplication().registerActivityLifecycleCallbacks(s_kOrnek);

		// Etkinlik zaten görünürse ve görev sürmüyorsa bitiş bildirimini hemen kaldır
		if (s_iGorunen > 0 && !gorevSuruyor())
			AlparArkaPlanServisi.bitisBildiriminiKaldir(s_kBaglam);
	}

	/**
	 * A window with no decor view yet, or any exception, counts as visible, so a check that cannot
	 * be made does not block a start.
	 */
	private static boolean gorunurMu(Activity kEtkinlik)
	{
		try
		{
			Window kPencere = kEtkinlik.getWindow();
			View kGovde = kPencere != null ? kPencere.peekDecorView() : null;
			return kGovde == null || kGovde.getVisibility() == View.VISIBLE;
		}
		catch (Exception exErr) { return true; }
	}

	// ==================== otomatik avlanma (on plan hizmeti) ====================

	/**
	 * Otomatik avlanmayı başlatır ve on plan hizmetini ister.
	 *
	 * Dönüş kodu: 1 başladı (ya da zaten sürüyor), 5 BAŞLAMADI (geçersiz
	 * çağrı, etkinlik görünmüyor ya da hizmet başlatılamadı).
	 *
	 * @param aStrMetin en az M_SAYI adet yerelleşmiş metin
	 * @param lSureMs   görev süresi (ms)
	 */
	public static int gorevBaslat(Activity kEtkinlik, String[] aStrMetin, long lSureMs)
	{
		// Rejects a texts array shorter than M_SAYI and a duration of zero or less.
		if (kEtkinlik == null || aStrMetin == null || aStrMetin.length < M_SAYI || lSureMs <= 0) return GOREV_BASLAMADI;

		Context kBaglam = kEtkinlik.getApplicationContext();
		// kur also runs here on the calling thread, so s_iGorunen is seeded before the visibility
		// check below.
		kur(kEtkinlik);

		synchronized (s_kKilit)
		{
			// A second start while running leaves the timer, texts and generation untouched.
			if (s_iDurum == GOREV_SURUYOR) return GOREV_SURUYOR; // zaten sürüyor

			// Görünmeyen etkinlikten on plan hizmeti başlatılmaz
			if (s_iGorunen <= 0 && !gorunurMu(kEtkinlik))
			{
				s_iDurum = GOREV_BASLAMADI;
				s_strBaslamadi = "etkinlik gorunmuyor";
				return GOREV_BASLAMADI;
			}

			long lSimdi = SystemClock.elapsedRealtime();

			// Copied so that later changes to the caller's array do not alter the stored texts.
			s_asMetin = aStrMetin.clone();
			s_lBaslangic = lSimdi;
			s_lBitis = lSimdi + lSureMs;
			s_lSonTik = lSimdi;
			s_iMetin = 0;
			s_iBoss = 0;
			s_iBayrak = BAYRAK_OTOAV; // bilinmiyor → var say
			s_iBitisSebebi = 0;
			s_strBaslamadi = "";
			s_strSistemSebebi = "";
			s_bOyunaDon = false;
			// Each start gets a new generation, which is handed to the service when this run ends.
			s_iNesil++;

			// Marked running before the service is asked to start, so the service finds a running
			// task. The catch below reverts this to GOREV_BASLAMADI.
			s_iDurum = GOREV_SURUYOR;
		}

		try
		{
			Intent kNiyet = new Intent(kBaglam, AlparArkaPlanServisi.class);
			kNiyet.setAction("com.obvelor.arkaplan.BASLA");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				kBaglam.startForegroundService(kNiyet);
			else
				kBaglam.startService(kNiyet);

			s_strHizmet = "istendi";
			Log.i(ETIKET, "otomatik avlanma basladi (" + (lSureMs / 60000L) + " dk)");
			return GOREV_SURUYOR;
		}
		catch (Exception exErr)
		{
			// Android 12+ arka planda on plan hizmeti başlatmayı reddedebilir
			String strSebep = istisnaAdi(exErr);
			synchronized (s_kKilit)
			{
				s_iDurum = GOREV_BASLAMADI;
				s_strBaslamadi = strSebep;
			}
			s_strHizmet = "BASLAMADI " + strSebep;
			Log.w(ETIKET, "on plan hizmeti baslamadi: " + strSebep + " (" + exErr + ")");
			return GOREV_BASLAMADI;
		}
	}

	private static String istisnaAdi(Exception exErr)
	{
		// The API check guards the class reference, because
		// ForegroundServiceStartNotAllowedException exists only from API 31.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && exErr instanceof ForegroundServiceStartNotAllowedException)
			return "ForegroundServiceStartNotAllowedException";
		return exErr.getClass().getSimpleName();
	}

	/**
	 * Oyunun nabzı. iMetinSirasi >= 0 ise metin, boss ve bayrak güncellenir.
	 * Dönüş: kalanSn << 4 | gorev (YANIT_OYUNA_DON biti eklenebilir); hata olursa -1.
	 */
	public static int gorevTik(int iMetinSirasi, int iBossKirilma, int iBayrakDurum)
	{
		int iDurum;
		long lKalanSn;

		try
		{
			long lSimdi = SystemClock.elapsedRealtime();
			boolean bSureDoldu = false;
			long lKalanMs;

			synchronized (s_kKilit)
			{
				iDurum = s_iDurum;

				if (iDurum == GOREV_SURUYOR)
				{
					s_lSonTik = lSimdi;
					if (iMetinSirasi >= 0) // -1: yalnız nabız
					{
						s_iMetin = iMetinSirasi;
						s_iBoss = iBossKirilma;
						s_iBayrak = iBayrakDurum;
					}

					// Süre ve yedek pay geçtiyse görev biter
					bSureDoldu = lSimdi >= s_lBitis + YEDEK_PAY_MS;
				}

				// During the YEDEK_PAY_MS grace after s_lBitis the task still runs but reports 0
				// remaining. With s_lBitis at 60000, only a tick at 65000 or later ends it.
				lKalanMs = iDurum == GOREV_SURUYOR ? Math.max(0, s_lBitis - lSimdi) : 0;
			}

			// gorevBitti is called outside s_kKilit because it takes that lock itself. If another
			// caller already ended the task, its state check makes this call return early.
			if (bSureDoldu)
			{
				iDurum = GOREV_SURE_DOLDU;
				gorevBitti(GOREV_SURE_DOLDU);
				lKalanMs = 0;
			}
			else if (iDurum == GOREV_SURUYOR)
				AlparArkaPlanServisi.tikGeldi();

			// The flag is reported on one tick only, running or not. It is cleared here and set
			// again only by onActivityResumed.
			if (s_bOyunaDon)
			{
				// Bildirimden oyuna dönüldü: bir kez bildirilir
				s_bOyunaDon = false;
				iDurum |= YANIT_OYUNA_DON;
			}

			// Rounds up to whole seconds: 1 ms left reports 1 s, 1500 ms reports 2 s, and only
			// exactly 0 ms reports 0.
			lKalanSn = (lKalanMs + 999) / 1000;
		}
		catch (Throwable exErr)
		{
			// The call stamp is written on failure too, so sonCsCagri reflects every call from the
			// game.
			s_lCsCagri = SystemClock.elapsedRealtime();
			return -1;
		}

		// C# çağrısının son damgası
		s_lCsCagri = SystemClock.elapsedRealtime();
		// The cast applies to lKalanSn before the shift, which leaves the low 4 bits for the state
		// (0 to 5) and the YANIT_OYUNA_DON bit (8). Example: 125 s left while running gives 125 <<
		// 4 | 1 = 2001, or 2009 with the return flag. Normal results are never negative, so -1
		// stays distinct.
		return (int) lKalanSn << 4 | iDurum;
	}

	/** Oyun görevi bitirir; sebep GOREV_SISTEM ise kaynağı C# olarak kaydedilir */
	public static void gorevBitir(int iSebep)
	{
		try
		{
			// The source is recorded before gorevBitti changes the state, because sistemSebebi
			// records only while the task is running.
			if (iSebep == GOREV_SISTEM) sistemSebebi("oyun (C#)");

			gorevBitti(iSebep);
		}
		finally
		{
			s_lCsCagri = SystemClock.elapsedRealtime();
		}
	}

	/** Oyunun iç durumu değişti; bildirim içeriğini yenile */
	public static void gorevTazele()
	{
		AlparArkaPlanServisi.tazeleIste();
	}

	/** Uygulama pil optimizasyonundan muaf mı? Okunamazsa muaf sayılır */
	public static boolean pilMuaf(Context kBaglam)
	{
		try
		{
			PowerManager kGuc = (PowerManager) kBaglam.getSystemService(Context.POWER_SERVICE);
			// A missing PowerManager also counts as exempt.
			return kGuc == null || kGuc.isIgnoringBatteryOptimizations(kBaglam.getPackageName());
		}
		catch (Exception exErr)
		{
			Log.w(ETIKET, "pil optimizasyonu okunamadi: " + exErr);
			return true;
		}
	}

	/** Pil tasarrufu ekranını açar (dönüş 4); açılamazsa pilAyariniAc'a düşer. */
	public static int pilTasarrufuAyariniAc(Activity kEtkinlik)
	{
		try
		{
			kEtkinlik.startActivity(new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS));
			return 4;
		}
		catch (Exception exErr)
		{
			Log.w(ETIKET, "pil tasarrufu ekrani acilamadi: " + exErr);
			return pilAyariniAc(kEtkinlik);
		}
	}

	/**
	 * Destek dosyasını paylaşır. Dosya önce önbellek dizinine kopyalanır ve
	 * uygulamanın içerik sağlayıcısı üzerinden verilir. Önce WhatsApp
	 * (ve WhatsApp Business) denenir; numara verilirse sohbet o numarayla
	 * açılır. İkisi de yoksa sistemin paylaş penceresi açılır.
	 * Dönüş: 1 WhatsApp'a verildi, 2 paylaş penceresine verildi, 0 hata.
	 */
	public static int dosyaPaylas(Activity kEtkinlik, String strDosyaYolu, String strMesaj, String strGsmNo)
	{
		try
		{
			File kKaynak = new File(strDosyaYolu);
			File kYerel = new File(kEtkinlik.getCacheDir(), kKaynak.getName());

			// The copy is skipped when the source already is the cache file, because opening the
			// output would truncate the very file being read.
			if (!kKaynak.getCanonicalPath().equals(kYerel.getCanonicalPath()))
			{
				FileInputStream kGirdi = new FileInputStream(kKaynak);
				FileOutputStream kCikti = new FileOutputStream(kYerel);
				try
				{
					byte[] aTampon = new byte[65536];
					int iOkunan;
					while ((iOkunan = kGirdi.read(aTampon)) > 0) kCikti.write(aTampon, 0, iOkunan);
				}
				finally { kGirdi.close(); kCikti.close(); }
			}

			// Uygulamanın destek dosyası sağlayıcısı
			Uri kUri = Uri.parse("content://" + kEtkinlik.getPackageName() + ".alpardestek/" + kYerel.getName());

			// The authority is the package name plus .alpardestek, and the path is only the file
			// name, so the provider has to serve cache files by name.
			Intent kNiyet = new Intent(Intent.ACTION_SEND);
			kNiyet.setType("text/plain");
			kNiyet.putExtra(Intent.EXTRA_STREAM, kUri);
			if (strMesaj != null && strMesaj.length() > 0)
				kNiyet.putExtra(Intent.EXTRA_TEXT, strMesaj);
			// ClipData ile okuma izni hedef uygulamaya geçer
			kNiyet.setClipData(ClipData.newRawUri(kYerel.getName(), kUri));
			kNiyet.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			String[] aPaketler = new String[] { "com.whatsapp", "com.whatsapp.w4b" };
			for (int i = 0; i < aPaketler.length; i++)
			{
				Intent kHedef = new Intent(kNiyet).setPackage(aPaketler[i]);
				if (strGsmNo != null && strGsmNo.length() > 0)
					kHedef.putExtra("jid", strGsmNo + "@s.whatsapp.net");

				try
				{
					// Only ActivityNotFoundException moves on to the next package. Any other
					// failure reaches the outer catch and returns 0.
					kEtkinlik.startActivity(kHedef);
					Log.i(ETIKET, "destek dosyasi WhatsApp'a verildi (" + aPaketler[i] +
						", " + kYerel.length() + " bayt)");
					return 1;
				}
				catch (ActivityNotFoundException exYok) {}
			}

			// The chooser carries the grant flag as well, so the app picked there can read the
			// URI.
			Intent kSecici = Intent.createChooser(kNiyet, null);
			kSecici.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			kEtkinlik.startActivity(kSecici);

			Log.i(ETIKET, "destek dosyasi paylas penceresine verildi (" + kYerel.length() + " bayt)");
			return 2;
		}
		catch (Exception exErr)
		{
			Log.w(ETIKET, "destek dosyasi paylasilamadi: " + exErr);
			return 0;
		}
	}

	/**
	 * Arka planda çalışma ayarını açar — üreticiye göre farklı ekran dener.
	 * Dönüş: 6 pil kullanımı ekranı, 5 Phone Master, Xiaomi ailesinde
	 * pilAyariniAc sonucu (1/2/3), 3 uygulama bilgisi, 0 hiçbiri açılamadı.
	 */
	public static int arkaPlanAyariniAc(Activity kEtkinlik)
	{
		// Lower-cased with Locale.ROOT so the contains checks do not depend on the device
		// language, for instance a Turkish dotless i.
		String strUretici = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT);

		// Transsion ailesi (Infinix/Tecno/itel)
		if (strUretici.contains("infinix") || strUretici.contains("tecno")
			|| strUretici.contains("itel") || strUretici.contains("transsion"))
		{
			// 1) Sistemin pil kullanımı ekranı
			try
			{
				Intent kListe = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
				kListe.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				kEtkinlik.startActivity(kListe);
				return 6;
			}
			catch (Exception exErr) { Log.w(ETIKET, "pil kullanimi ekrani acilamadi: " + exErr); }

			// 2) Phone Master uygulaması
			try
			{
				Intent kNiyet = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage("com.transsion.phonemaster");
				kNiyet.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				kEtkinlik.startActivity(kNiyet);
				return 5;
			}
			catch (Exception exErr) { Log.w(ETIKET, "Phone Master acilamadi: " + exErr); }
		}
		else if (strUretici.contains("xiaomi") || strUretici.contains("redmi") || strUretici.contains("poco"))
		{
			// Results 1 to 3 pass through unchanged. A 0 falls through to the app details attempt
			// below.
			int iPil = pilAyariniAc(kEtkinlik);
			if (iPil != 0) return iPil;
		}

		// Son çare: uygulama bilgisi
		try
		{
			kEtkinlik.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.parse("package:" + kEtkinlik.getPackageName())));
			return 3;
		}
		catch (Exception exErr) { Log.w(ETIKET, "uygulama bilgisi acilamadi: " + exErr); }
		return 0;
	}

	/**
	 * Pil optimizasyonu ekranını açar. Xiaomi/Redmi/Poco'da önce MIUI pil
	 * tasarrufu ekranını dener; olmazsa genel optimizasyon listesine, o da
	 * olmazsa uygulama bilgisine düşülür. Dönüş: 1 pil-tasarrufu ekranı,
	 * 2 optimizasyon listesi, 3 uygulama bilgisi, 0 (hiç açılamadı).
	 */
	public static int pilAyariniAc(Activity kEtkinlik)
	{
		String strPaket = kEtkinlik.getPackageName();
		String strUretici = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT);

		if (strUretici.contains("xiaomi") || strUretici.contains("redmi") || strUretici.contains("poco"))
		{
			try
			{
				Intent kNiyet = new Intent();
				kNiyet.setComponent(new ComponentName("com.miui.powerkeeper",
					"com.miui.powerkeeper.ui.HiddenAppsConfigActivity"));
				kNiyet.putExtra("package_name", strPaket);
				kNiyet.putExtra("package_label", kEtkinlik.getApplicationInfo().loadLabel(kEtkinlik.getPackageManager()));
				kEtkinlik.startActivity(kNiyet);
				return 1;
			}
			catch (Exception exErr) { Log.w(ETIKET, "Xiaomi pil tasarrufu ekrani acilamadi: " + exErr); }
		}

		try
		{
			kEtkinlik.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
			return 2;
		}
		catch (Exception exErr) { Log.w(ETIKET, "pil optimizasyonu listesi acilamadi: " + exErr); }

		try
		{
			kEtkinlik.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.parse("package:" + strPaket)));
			return 3;
		}
		catch (Exception exErr) { Log.w(ETIKET, "uygulama bilgisi acilamadi: " + exErr); }
		return 0;
	}

	/** Görev sürerken ilk sistem kapatma sebebini kaydeder */
	static void sistemSebebi(String strSebep)
	{
		synchronized (s_kKilit)
		{
			// Only the first cause of a run is kept. gorevBaslat clears it for the next run.
			if (s_iDurum == GOREV_SURUYOR && s_strSistemSebebi.length() == 0)
				s_strSistemSebebi = strSebep;
		}
	}

	/**
	 * Ends the running task at most once. The wake lock is taken before the state changes, because
	 * gorevSuruyor() reads false afterwards. A second call returns at the state check.
	 */
	static void gorevBitti(int iSebep)
	{
		// Arka plandayken biten görevde süreç kapatılmak üzere denetlenir
		boolean bKapanis = arkaPlanKapanisi(iSebep) && !gorunur();

		// Kapanış sürerken cihaz uykuya geçmesin
		if (bKapanis && gorevSuruyor()) kapanisKilidi();

		final int iBitenNesil;
		final long lHukumZamani;
		synchronized (s_kKilit)
		{
			// Görev zaten bittiyse ikinci bitiş yok sayılır
			if (s_iDurum != GOREV_SURUYOR) return;
			// Only codes 2 to 5 are stored as the state. Bitiş-only codes 6 to 11 leave the state
			// at GOREV_YOK, while s_iBitisSebebi keeps the exact code.
			s_iDurum = (iSebep >= GOREV_DURDURULDU && iSebep <= GOREV_BASLAMADI) ? iSebep : GOREV_YOK;
			s_iBitisSebebi = iSebep;
			// The generation of the run that ended is captured under the lock and passed on with
			// the bitiş sebebi. A later start increments s_iNesil, so the two runs differ.
			iBitenNesil = s_iNesil;
			lHukumZamani = SystemClock.elapsedRealtime();
		}

		Log.i(ETIKET, "otomatik avlanma bitti (sebep " + iSebep + ")");

		AlparArkaPlanServisi.ana(new Runnable()
		{
			public void run() { AlparArkaPlanServisi.gorevDurdu(iSebep, iBitenNesil); }
		});

		if (bKapanis)
			AlparArkaPlanServisi.surecKapatDenetle(iSebep, iBitenNesil, lHukumZamani);
	}

	// ==================== kapanış kilidi ====================

	/** Arka planda süreci kapatmayı gerektiren bitiş sebepleri */
	static boolean arkaPlanKapanisi(int iSebep)
	{
		return iSebep == GOREV_DURDURULDU
			|| iSebep == GOREV_SURE_DOLDU
			|| iSebep == GOREV_SISTEM
			|| iSebep == BITIS_OTOAV_KAPANDI;
	}

	/** Kapanış penceresi süresince cihazı uyanık tutan kısa kilit */
	private static synchronized void kapanisKilidi()
	{
		Context kBaglam = s_kBaglam;
		if (kBaglam == null) return;

		try
		{
			if (s_kKapanisKilidi == null)
			{
				PowerManager kGuc = (PowerManager) kBaglam.getSystemService(Context.POWER_SERVICE);
				if (kGuc == null) return;

				s_kKapanisKilidi = kGuc.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"obvelor:otomatik_avlanma_kapanis");
				// Not reference counted: repeated acquires renew one timeout instead of stacking,
				// and a single release frees the lock.
				s_kKapanisKilidi.setReferenceCounted(false);
			}

			// The timeout releases the lock after KAPANIS_KILIDI_MS (4 s) even if
			// kapanisKilidiBirak is never called.
			s_kKapanisKilidi.acquire(KAPANIS_KILIDI_MS);
		}
		catch (Exception exErr) { Log.w(ETIKET, "kapanis kilidi alinamadi: " + exErr); }
	}

	static synchronized void kapanisKilidiBirak()
	{
		try
		{
			if (s_kKapanisKilidi != null && s_kKapanisKilidi.isHeld())
				s_kKapanisKilidi.release();
		}
		catch (Exception exErr) { Log.w(ETIKET, "kapanis kilidi birakilamadi: " + exErr); }
	}

	/** C# çağrılarının son damgası (elapsedRealtime) */
	static long sonCsCagri()
	{
		return s_lCsCagri;
	}

	// ==================== servis erişimcileri ====================

	/** Avlanma döngüsü kimliği */
	static int nesil()
	{
		synchronized (s_kKilit) { return s_iNesil; }
	}

	/** Son görevin bitiş sebebi */
	static int bitisSebebi()
	{
		synchronized (s_kKilit) { return s_iBitisSebebi; }
	}

	static boolean gorevSuruyor()
	{
		synchronized (s_kKilit) { return s_iDurum == GOREV_SURUYOR; }
	}

	/** Görev durumunun anlık kopyası; görev hiç başlamadıysa null */
	static GorevGorunumu gorunum()
	{
		synchronized (s_kKilit)
		{
			if (s_asMetin == null) return null;

			GorevGorunumu kG = new GorevGorunumu();
			kG.asMetin = s_asMetin;
			kG.iDurum = s_iDurum;
			kG.iBitisSebebi = s_iBitisSebebi;
			kG.lBaslangic = s_lBaslangic;
			kG.lBitis = s_lBitis;
			kG.lSonTik = s_lSonTik;
			kG.iMetin = s_iMetin;
			kG.iBoss = s_iBoss;
			kG.iBayrak = s_iBayrak;
			return kG;
		}
	}

	/** Şu an görünür bir etkinlik var mı */
	static boolean gorunur()
	{
		return s_iGorunen > 0;
	}

	/** Uygulama bağlamı; henüz verilmediyse null */
	static Context baglam() { return s_kBaglam; }

	static void hizmetDurumu(String strDurum)
	{
		s_strHizmet = strDurum;
	}

	/**
	 * Bildirim şu an gösterilebilir mi. Dönüş bit maskesi:
	 *   1 izin, 2 uygulama anahtarı, 4 kanal açık.
	 */
	public static int bildirimDurumu()
	{
		Context kBaglam = s_kBaglam;
		if (kBaglam == null) return 0;

		int iMaske = 0;
		try
		{
			// Before API 33 there is no runtime notification permission, so bit 1 is set.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
				|| kBaglam.checkSelfPermission("android.permission.POST_NOTIFICATIONS")
					== PackageManager.PERMISSION_GRANTED)
				iMaske = 1;

			NotificationManager kYonetici = (NotificationManager) kBaglam.getSystemService(Context.NOTIFICATION_SERVICE);
			if (kYonetici != null && kYonetici.areNotificationsEnabled()) iMaske |= 2;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && kYonetici != null)
			{
				NotificationChannel kKanal = kYonetici.getNotificationChannel("alpar_guc");
				// Kurulmamış kanal açık sayılır; yalnız kapatılmış kanal biti düşürür
				if (kKanal != null && kKanal.getImportance() == NotificationManager.IMPORTANCE_NONE)
					return iMaske;
				return iMaske | 4;
			}
		}
		catch (Exception exErr)
		{
			Log.w(ETIKET, "bildirim durumu okunamadi: " + exErr);
			// On an exception, the bits gathered so far are returned without bit 4.
			return iMaske;
		}
		return iMaske | 4; // kanalsız sürümler
	}

	/** Pil kısıtı: -1 bilinmiyor, 0 kısıt yok, 1 kısıtlı */
	public static int pilKisiti()
	{
		Context kBaglam = s_kBaglam;
		if (kBaglam == null) return -1;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return 0; // arka plan kısıtı yok

		try
		{
			ActivityManager kIs = (ActivityManager) kBaglam.getSystemService(Context.ACTIVITY_SERVICE);
			return kIs != null && kIs.isBackgroundRestricted() ? 1 : 0;
		}
		catch (Exception exErr) { return -1; }
	}

	/** Uygulamanın bildirim ayarı ekranını açar */
	public static void bildirimAyarlariniAc(final Activity kEtkinlik)
	{
		if (kEtkinlik == null) return;

		kEtkinlik.runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					Intent kNiyet;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					{
						kNiyet = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
						kNiyet.putExtra(Settings.EXTRA_APP_PACKAGE, kEtkinlik.getPackageName());
					}
					else
					{
						kNiyet = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
							Uri.parse("package:" + kEtkinlik.getPackageName()));
					}
					kEtkinlik.startActivity(kNiyet);
				}
				catch (Exception exErr) { Log.w(ETIKET, "bildirim ayarlari acilamadi: " + exErr); }
			}
		});
	}

	/**
	 * Otomatik avlanma ve cihaz durumunun tek satırlık özeti (destek dosyası için).
	 */
	public static String durum()
	{
		StringBuilder kOzet = new StringBuilder(260);
		long lSimdi = SystemClock.elapsedRealtime();

		// Minutes and seconds are truncated: 119 s left shows 1 dk.
		synchronized (s_kKilit)
		{
			kOzet.append("gorev ").append(s_iDurum);
			if (s_iDurum == GOREV_SISTEM && s_strSistemSebebi.length() > 0)
				kOzet.append(" (").append(s_strSistemSebebi).append(')');
			if (s_iDurum == GOREV_SURUYOR)
				kOzet.append(" kalan ").append(Math.max(0, s_lBitis - lSimdi) / 60000L)
					.append(" dk, son tik ").append((lSimdi - s_lSonTik) / 1000L).append(" sn once");
			else if (s_strBaslamadi.length() > 0)
				kOzet.append(" (").append(s_strBaslamadi).append(')');
		}
		kOzet.append(", oyunda ").append(s_bEtkin ? "evet" : "hayir");
		kOzet.append(", hizmet ").append(s_strHizmet).append(", kilit ").append(AlparArkaPlanServisi.kilitVar() ? "var" : "yok");
		// Only 7, with all three bits set, counts as visible.
		kOzet.append(", bildirim ").append(bildirimDurumu() == 7 ? "gorunur" : "GORUNMUYOR");
		kOzet.append(", bildirim gorunumu ").append(AlparArkaPlanServisi.ozelDurum());

		Context kBaglam = s_kBaglam;
		if (kBaglam == null) return kOzet.toString();

		try
		{
			PowerManager kGuc = (PowerManager) kBaglam.getSystemService(Context.POWER_SERVICE);
			if (kGuc != null)
			{
				kOzet.append(", pil optimizasyonu ").append(
					kGuc.isIgnoringBatteryOptimizations(kBaglam.getPackageName()) ? "muaf" : "ACIK");
				kOzet.append(", pil tasarrufu ").append(kGuc.isPowerSaveMode() ? "ACIK" : "kapali");
				kOzet.append(", ekran ").append(kGuc.isInteractive() ? "acik" : "kapali");
			}

			BatteryManager kPil = (BatteryManager) kBaglam.getSystemService(Context.BATTERY_SERVICE);
			if (kPil != null) kOzet.append(", sarj ").append(kPil.isCharging() ? "takili" : "yok");

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			{
				ActivityManager kIs = (ActivityManager) kBaglam.getSystemService(Context.ACTIVITY_SERVICE);
				if (kIs != null) kOzet.append(", arka plan kisiti ").append(
					kIs.isBackgroundRestricted() ? "VAR" : "yok");

				UsageStatsManager kUs = (UsageStatsManager) kBaglam.getSystemService(Context.USAGE_STATS_SERVICE);
				// Uygulama bekleme kovası
				if (kUs != null) kOzet.append(", kova ").append(kUs.getAppStandbyBucket());
			}
		}
		catch (Exception exErr) { kOzet.append(", okunamadi ").append(exErr.getClass().getSimpleName()); }
		return kOzet.toString();
	}

	/** Sürecin bir önceki çıkış kaydının özeti (Android 11+); kayıt yoksa boş */
	public static String oncekiCikis()
	{
		Context kBaglam = s_kBaglam;
		if (kBaglam == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return "";

		try
		{
			ActivityManager kIs = (ActivityManager) kBaglam.getSystemService(Context.ACTIVITY_SERVICE);
			// A maxNum of 1 returns only the most recent exit record.
			List<ApplicationExitInfo> kGecmis = kIs != null
				? kIs.getHistoricalProcessExitReasons(kBaglam.getPackageName(), 0, 1) : null;
			if (kGecmis == null || kGecmis.isEmpty()) return "";

			ApplicationExitInfo kCikis = kGecmis.get(0);
			boolean bKullanici = kCikis.getReason() == ApplicationExitInfo.REASON_USER_REQUESTED
				|| kCikis.getReason() == ApplicationExitInfo.REASON_USER_STOPPED;

			// getTimestamp is wall-clock time, so the age uses currentTimeMillis, not
			// elapsedRealtime.
			return "sebep " + kCikis.getReason() + " " + cikisAdi(kCikis.getReason())
				+ (bKullanici ? " (kullanici durdurdu)" : "")
				+ ", onem " + kCikis.getImportance()
				+ ", " + ((System.currentTimeMillis() - kCikis.getTimestamp()) / 1000L) + " sn once";
		}
		catch (Exception exErr) { return "okunamadi " + exErr.getClass().getSimpleName(); }
	}

	static String cikisAdi(int iSebep)
	{
		// The array index equals the exit reason code. Codes outside the table print as R plus the
		// number, e.g. R17.
		if (iSebep >= 0 && iSebep < CIKIS_ADLARI.length) return CIKIS_ADLARI[iSebep];
		return "R" + iSebep;
	}

	/**
	 * Entries have to stay in code order, since cikisAdi indexes by the reason value.
	 */
	private static final String[] CIKIS_ADLARI =
	{
		"UNKNOWN",            //  0
		"EXIT_SELF",          //  1
		"SIGNALED",           //  2
		"LOW_MEMORY",         //  3
		"CRASH",              //  4
		"CRASH_NATIVE",       //  5
		"ANR",                //  6
		"INITIALIZATION_FAILURE", // 7
		"PERMISSION_CHANGE",  //  8
		"EXCESSIVE_RESOURCE_USAGE", // 9
		"USER_REQUESTED",     // 10
		"USER_STOPPED",       // 11
		"DEPENDENCY_DIED",    // 12
		"OTHER",              // 13
		"FREEZER",            // 14
		"PACKAGE_STATE_CHANGE", // 15
		"PACKAGE_UPDATED"     // 16
	};

	// ==================== PM bildirimleri ====================

	private static final String KANAL_PM = "alpar_pm";
	private static final int PM_KIMLIK_TABANI = 7100;
	private static final HashSet<Integer> s_kPmKimlikleri = new HashSet<Integer>();

	/**
	 * PM bildirimi gösterir (yüksek önem); dokununca oyunu açar ve kapanır.
	 * Etkinlik yeniden görünür olunca gösterilen PM bildirimleri kaldırılır.
	 */
	public static void pm(Activity kEtkinlik, final String strKanalAdi,
		final String strGonderen, final String strMesaj)
	{
		if (kEtkinlik == null || strGonderen == null || strMesaj == null) return;

		final Context kBaglam = kEtkinlik.getApplicationContext();
		// Posted to the main looper, where lifecycle callbacks also run, so s_kPmKimlikleri is
		// touched from one thread only.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				try { pmGoster(kBaglam, strKanalAdi, strGonderen, strMesaj); }
				catch (Exception exErr) { Log.w(ETIKET, "PM bildirimi gosterilemedi: " + exErr); }
			}
		});
	}

	private static void pmGoster(Context kBaglam, String strKanalAdi, String strGonderen, String strMesaj)
	{
		NotificationManager kYon = (NotificationManager) kBaglam.getSystemService(Context.NOTIFICATION_SERVICE);
		if (kYon == null) return;

		Notification.Builder kYapi;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Re-creating the channel on every message is allowed. For an existing channel, the
			// system keeps the importance the user set.
			NotificationChannel kKanal = new NotificationChannel(KANAL_PM, strKanalAdi,
				NotificationManager.IMPORTANCE_HIGH);
			kYon.createNotificationChannel(kKanal);
			kYapi = new Notification.Builder(kBaglam, KANAL_PM);
		}
		else
			kYapi = eskiPmKurucu(kBaglam);

		kYapi.setSmallIcon(AlparArkaPlanServisi.kucukSimge(kBaglam))
			.setColor(0xFFC9A55C)
			.setContentTitle(strGonderen)
			.setContentText(strMesaj)
			.setStyle(new Notification.BigTextStyle().bigText(strMesaj))
			.setCategory(Notification.CATEGORY_MESSAGE)
			.setAutoCancel(true)       // dokunma kapatır
			.setShowWhen(true)
			.setWhen(System.currentTimeMillis());

		// Dokunma oyunu açsın
		PendingIntent kAc = AlparArkaPlanServisi.oyunuAcNiyeti(kBaglam, 1, null);
		if (kAc != null) kYapi.setContentIntent(kAc);

		// Gönderen başına bir bildirim kimliği
		int iKimlik = PM_KIMLIK_TABANI + (strGonderen.hashCode() & 0x3FF);
		// IDs span 7100 to 8123, since hash & 0x3FF is 0 to 1023. A new message from the same
		// sender replaces the earlier one, and senders whose hashes match in the low 10 bits share
		// one slot.
		kYon.notify(iKimlik, kYapi.build());
		s_kPmKimlikleri.add(iKimlik);
	}

	private static Notification.Builder eskiPmKurucu(Context kBaglam)
	{
		// noinspection deprecation
		return new Notification.Builder(kBaglam)
			.setPriority(Notification.PRIORITY_HIGH)
			.setDefaults(Notification.DEFAULT_ALL);
	}

	private static void pmTemizle(Context kBaglam)
	{
		if (s_kPmKimlikleri.isEmpty() || kBaglam == null) return;
		try
		{
			NotificationManager kYon = (NotificationManager) kBaglam.getSystemService(Context.NOTIFICATION_SERVICE);
			if (kYon != null)
				for (Integer kId : s_kPmKimlikleri) kYon.cancel(kId);
		}
		catch (Exception exErr) { Log.w(ETIKET, "PM bildirimleri kaldirilamadi: " + exErr); }
		// Cleared even if cancelling failed, so the same IDs are not cancelled again.
		s_kPmKimlikleri.clear();
	}

	// ==================== yaşam döngüsü ====================

	@Override
	public void onActivityStarted(Activity kAct)
	{
		s_iGorunen++;
		Context kBaglam = kAct.getApplicationContext();
		pmTemizle(kBaglam); // oyun görünür oldu, PM bildirimleri kalkar
		AlparArkaPlanServisi.bitisBildiriminiKaldir(kBaglam);
		AlparArkaPlanServisi.gorunurlukDegisti();
	}

	@Override
	public void onActivityStopped(Activity kAct)
	{
		if (--s_iGorunen <= 0)
		{
			s_iGorunen = 0; // dengesiz çağrıya karşı
			// Son görünür etkinlik de kapandı
			AlparArkaPlanServisi.gorunurlukDegisti();
		}
	}

	@Override
	public void onActivityResumed(Activity kAct)
	{
		// Bildirimdeki "oyuna dön" ile gelindiyse bir kez işaretle
		Intent kNiyet = kAct.getIntent();
		if (kNiyet != null && "com.obvelor.arkaplan.OYUNA_DON".equals(kNiyet.getAction()))
		{
			// Aynı niyet yeniden işlenmesin
			kNiyet.setAction(Intent.ACTION_MAIN);
			s_bOyunaDon = true; // sonraki gorevTik'te oyuna bildirilir
		}
	}

	@Override public void onActivityCreated(Activity kAct, Bundle kKayit) {}
	@Override public void onActivityPaused(Activity kAct) {}
	@Override public void onActivitySaveInstanceState(Activity kAct, Bundle kKayit) {}

	/**
	 * BITIS_OYUNDAN_CIKTI (7) is not a shutdown reason in arkaPlanKapanisi and leaves the state at
	 * GOREV_YOK. With no task running, the call does nothing.
	 */
	@Override
	public void onActivityDestroyed(Activity kAct)
	{
		// Görünür etkinlik kalmadan yıkıldıysa görev biter
		if (s_iGorunen <= 0) gorevBitti(BITIS_OYUNDAN_CIKTI);
	}

	// ==================== veri yapısı ====================

	static final class GorevGorunumu
	{
		/**
		 * gorunum() hands over the class's own array here, not a fresh copy.
		 */
		String[] asMetin;
		int iDurum;
		int iBitisSebebi;
		long lBaslangic;
		long lBitis;
		long lSonTik;
		int iMetin;
		int iBoss;
		int iBayrak;
	}

	// ==================== sabitler ====================

	/** Görev durumları (gorevTik dönüşünün son 4 biti) */
	static final int GOREV_YOK = 0;
	static final int GOREV_SURUYOR = 1;
	static final int GOREV_DURDURULDU = 2;
	static final int GOREV_SURE_DOLDU = 3;
	static final int GOREV_SISTEM = 4;       // oyun kapatma çağrısı (C#)
	static final int GOREV_BASLAMADI = 5;    // başlangıç başarısız

	/** Yalnız bitiş sebebi olarak kullanılan kodlar */
	static final int BITIS_OYUNA_DONDU = 6;
	static final int BITIS_OYUNDAN_CIKTI = 7; // etkinlik yıkıldı
	static final int BITIS_BAGLANTI_KOPTU = 8;
	static final int BITIS_OYUN_DURAKLADI = 9;
	static final int BITIS_OTOAV_KAPANDI = 10;
	static final int BITIS_OLDU = 11;

	static final String ETIKET = "AlparArkaPlan";

	/** Kapanış kilidinin süresi */
	static final long KAPANIS_KILIDI_MS = 4000L;

	/** Süre dolduktan sonra görevi bitirmeden önce beklenen pay */
	static final long YEDEK_PAY_MS = 5000L;

	/** gorevTik dönüşüne eklenen bit: bildirimden oyuna dönüldü */
	static final int YANIT_OYUNA_DON = 8;

	static final int BAYRAK_OTOAV = 1;
	static final int BAYRAK_OLDU = 2;

	/** Bildirim metinleri dizisindeki sıralar */
	static final int M_KANAL = 0;
	static final int M_KANAL_ACIKLAMA = 1;
	static final int M_BASLIK = 2;
	static final int M_SAYAC = 3;
	static final int M_KALAN = 4;
	static final int M_SA_DK = 5;
	static final int M_DK = 6;
	static final int M_DURDUR = 7;
	static final int M_OYUNA_DON = 8;
	static final int M_OLDU_KISA = 9;
	static final int M_OLDU = 10;
	static final int M_OTOAV_KAPALI_KISA = 11;
	static final int M_OTOAV_KAPALI = 12;
	static final int M_SURE_DOLDU = 13;
	static final int M_DURDURULDU = 14;
	static final int M_DURDU = 15;
	static final int M_KOPTU = 16;
	static final int M_YENIDEN = 17;
	static final int M_TOPLAM = 18;
	static final int M_OLDU_SEBEP = 19;
	static final int M_ISINLANMA_SEBEP = 20;
	static final int M_PIL_KISITI = 21;
	/**
	 * One more than the highest index, M_PIL_KISITI (21).
	 */
	static final int M_SAYI = 22;         // gereken en az metin sayısı

	private static String[] s_asMetin = null;
	private static int s_iDurum = GOREV_YOK;
	private static int s_iBitisSebebi = 0;
	private static long s_lBaslangic = 0;
	private static long s_lBitis = 0;
	private static long s_lSonTik = 0;
	private static volatile long s_lCsCagri = 0;
	private static int s_iMetin = 0;
	private static int s_iBoss = 0;
	private static int s_iBayrak = BAYRAK_OTOAV;
	private static int s_iNesil = 0;    // avlanma döngüsü kimliği
	private static volatile boolean s_bOyunaDon = false; // bildirimden oyuna dönüldü (bir kez okunur)
	private static volatile boolean s_bEtkin = false;  // oyun şu an etkin mi
	private static volatile int s_iGorunen = 0;     // başlatılmış (görünür) etkinlik sayısı
	private static volatile String s_strHizmet = "baslatilmadi";
	private static String s_strSistemSebebi = "";       // sistem kapatma sebebi
	private static String s_strBaslamadi = "";          // başlangıç başarısızsa sebebi
	private static volatile Context s_kBaglam = null;

	private static PowerManager.WakeLock s_kKapanisKilidi = null;

	private static final Object s_kKilit = new Object();
	private static AlparArkaPlan s_kOrnek = null;
}
