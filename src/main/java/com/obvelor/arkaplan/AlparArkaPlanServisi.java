package com.obvelor.arkaplan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

/**
 * Otomatik avlanmanın on plan hizmeti: süren görevi bildirimle gösterir,
 * kalan süreyi kendi saatiyle izler, görev bitince on plandan çıkıp durur
 * ve oyun görünmüyorsa bitiş bildirimini bırakır. Görevin durumu
 * AlparArkaPlan'dadır; hizmet onu okur ve bitişi gorevBitti ile bildirir.
 */
public final class AlparArkaPlanServisi extends Service
{
	static final String KANAL = "alpar_guc";
	static final String BASLA = "com.obvelor.arkaplan.BASLA";
	static final String DURDUR = "com.obvelor.arkaplan.DURDUR";
	static final String OYUNA_DON = "com.obvelor.arkaplan.OYUNA_DON";
	static final int SUREN_KIMLIK = 7001;
	static final int BITIS_KIMLIK = 7002;

	/** Bitiş sebebine göre bitiş bildiriminin metni; -1 bildirim yok (5, 6, 7) */
	private static final int[] BITIS_METNI =
	{
		-1, -1,
		AlparArkaPlan.M_DURDURULDU,    //  2
		AlparArkaPlan.M_SURE_DOLDU,    //  3
		AlparArkaPlan.M_DURDU,         //  4 sistem
		-1, -1, -1,
		AlparArkaPlan.M_KOPTU,         //  8
		AlparArkaPlan.M_DURDU,         //  9
		AlparArkaPlan.M_OTOAV_KAPALI,  // 10
		AlparArkaPlan.M_OLDU           // 11
	};

	private static volatile AlparArkaPlanServisi s_kServis = null; // on plandaki hizmet
	private static PowerManager.WakeLock s_kKilit = null;           // görev sürerken, oyun görünmezken
	private static boolean s_bOzelDenetlendi = false;
	private static volatile boolean s_bOzel = false;                // özel görünüm kullanılabilir
	private static volatile String s_strOzel = "denetlenmedi";

	private final Handler kAna = new Handler(Looper.getMainLooper());

	/** Kalan süreyi dakika sınırlarında yeniler; süre ve yedek pay geçince görevi bitirir */
	private final Runnable kSaat = new Runnable()
	{
		public void run()
		{
			AlparArkaPlan.GorevGorunumu kG = AlparArkaPlan.gorunum();
			if (s_kServis != AlparArkaPlanServisi.this || kG == null || kG.iDurum != AlparArkaPlan.GOREV_SURUYOR) return;

			if (SystemClock.elapsedRealtime() >= kG.lBitis + AlparArkaPlan.YEDEK_PAY_MS)
			{
				// Tik gelmedi; görevi saat bitirir
				AlparArkaPlan.gorevBitti(AlparArkaPlan.GOREV_SURE_DOLDU);
				return;
			}

			guncelle();
			zamanla(kG.lBitis);
		}
	};

	/** Saati bir sonraki dakika sınırına, süre bittiyse yedek payın sonuna kurar */
	private void zamanla(long lBitis)
	{
		long lKalan = lBitis - SystemClock.elapsedRealtime();
		kAna.postDelayed(kSaat, lKalan > 0 ? (lKalan - 1) % 60000L + 1 : lKalan + AlparArkaPlan.YEDEK_PAY_MS);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		if (s_kKilit == null)
		{
			s_kKilit = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK, "obvelor:otomatik_avlanma");
			s_kKilit.setReferenceCounted(false);
		}
	}

	@Override
	public int onStartCommand(Intent kNiyet, int iBayraklar, int iBaslatma)
	{
		// Bildirimdeki "durdur"
		if (kNiyet != null && DURDUR.equals(kNiyet.getAction()))
			AlparArkaPlan.gorevBitti(AlparArkaPlan.GOREV_DURDURULDU);

		// Süren görev yoksa hemen durulur
		AlparArkaPlan.GorevGorunumu kG = AlparArkaPlan.gorunum();
		if (kG != null) kanal(this, kG.asMetin);
		if (kG == null || kG.iDurum != AlparArkaPlan.GOREV_SURUYOR)
		{
			// startForegroundService ile başlatılan hizmet on plana geçmeden durursa sistem uygulamayı çökertir
			if (kG != null && kNiyet != null && BASLA.equals(kNiyet.getAction()))
				startForeground(SUREN_KIMLIK, surenBildirim(this, kG));
			stopSelf();
			return START_NOT_STICKY;
		}

		s_kServis = this;
		try
		{
			startForeground(SUREN_KIMLIK, surenBildirim(this, kG));
			AlparArkaPlan.hizmetDurumu("on planda");
		}
		catch (Exception exErr)
		{
			// Android 12+ arka planda on plana geçişi reddedebilir
			AlparArkaPlan.hizmetDurumu("BASLAMADI " + exErr.getClass().getSimpleName());
			Log.w(AlparArkaPlan.ETIKET, "on plana gecilemedi: " + exErr);
			AlparArkaPlan.gorevBitti(AlparArkaPlan.GOREV_BASLAMADI);
			return START_NOT_STICKY;
		}

		kAna.removeCallbacks(kSaat);
		zamanla(kG.lBitis);
		kilitDenetle();
		return START_NOT_STICKY;
	}

	/** Süre sınırlı hizmet türlerinde sistemin durdurma çağrısı (Android 15+) */
	@Override
	public void onTimeout(int iBaslatma, int iTur)
	{
		AlparArkaPlan.sistemSebebi("onTimeout " + iTur);
		AlparArkaPlan.gorevBitti(AlparArkaPlan.GOREV_SISTEM);
	}

	@Override
	public void onDestroy()
	{
		// Görev sürerken yıkıldıysa sistem durdurmuştur
		if (s_kServis == this)
		{
			birak();
			AlparArkaPlan.hizmetDurumu("sistem durdurdu");
			AlparArkaPlan.sistemSebebi("onDestroy");
			AlparArkaPlan.gorevBitti(AlparArkaPlan.GOREV_SISTEM);
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent kNiyet)
	{
		return null;
	}

	private void birak()
	{
		s_kServis = null;
		kAna.removeCallbacks(kSaat);
		kilitDenetle();
	}

	// ==================== AlparArkaPlan'ın çağrıları ====================

	/** İşi ana iş parçacığında çalıştırır */
	static void ana(Runnable kIs)
	{
		if (Looper.myLooper() == Looper.getMainLooper()) kIs.run();
		else new Handler(Looper.getMainLooper()).post(kIs);
	}

	static void tikGeldi()
	{
		tazeleIste();
	}

	static void tazeleIste()
	{
		ana(new Runnable()
		{
			public void run()
			{
				guncelle();
			}
		});
	}

	/** Görünür etkinlik sayısı değişti: kilidi denetle, bildirimi yenile */
	static void gorunurlukDegisti()
	{
		kilitDenetle();
		guncelle();
	}

	static boolean kilitVar()
	{
		PowerManager.WakeLock kKilit = s_kKilit;
		return kKilit != null && kKilit.isHeld();
	}

	/**
	 * Görev bitti (ana iş parçacığında). Bu arada yeni görev başladıysa
	 * hizmet ona aittir ve bir şey yapılmaz.
	 */
	static void gorevDurdu(int iSebep, int iNesil)
	{
		if (AlparArkaPlan.nesil() != iNesil) return;

		AlparArkaPlanServisi kServis = s_kServis;
		if (kServis != null)
		{
			kServis.birak();
			kServis.stopForeground(STOP_FOREGROUND_REMOVE);
			kServis.stopSelf();
			AlparArkaPlan.hizmetDurumu("durdu");
		}

		Context kBaglam = AlparArkaPlan.baglam();
		if (kBaglam != null && !AlparArkaPlan.gorunur())
		{
			try { bitisBildirimi(kBaglam, iSebep); }
			catch (Exception exErr) { Log.w(AlparArkaPlan.ETIKET, "bitis bildirimi gosterilemedi: " + exErr); }
		}
	}

	static void bitisBildiriminiKaldir(Context kBaglam)
	{
		if (kBaglam != null) yonetici(kBaglam).cancel(BITIS_KIMLIK);
	}

	/**
	 * Kapanış penceresinin sonunda: yeni görev yoksa, oyun görünmüyorsa ve
	 * oyun hükümden beri hiç çağırmadıysa (bitişi kendisi öğrenemez) süreç
	 * kapatılır. Her durumda kapanış kilidi bırakılır.
	 */
	static void surecKapatDenetle(final int iSebep, final int iNesil, final long lHukumZamani)
	{
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
		{
			public void run()
			{
				try
				{
					if (AlparArkaPlan.nesil() == iNesil && !AlparArkaPlan.gorunur()
						&& AlparArkaPlan.sonCsCagri() <= lHukumZamani)
					{
						Log.i(AlparArkaPlan.ETIKET, "surec kapatiliyor (sebep " + iSebep + ")");
						Process.killProcess(Process.myPid());
					}
				}
				finally
				{
					AlparArkaPlan.kapanisKilidiBirak();
				}
			}
		}, AlparArkaPlan.KAPANIS_KILIDI_MS);
	}

	/**
	 * Özel bildirim görünümünü ilk verilen bağlamla bir kez dener. Bağlam
	 * yoksa yalnız denenemediği not edilir.
	 */
	static synchronized void ozelDenetle(final Context kBaglam)
	{
		if (s_bOzelDenetlendi) return;
		if (kBaglam == null)
		{
			s_strOzel = "baglamsiz";
			return;
		}
		s_bOzelDenetlendi = true;

		ana(new Runnable()
		{
			public void run()
			{
				try
				{
					ozelGorunum(kBaglam, "", "", "").apply(kBaglam, new FrameLayout(kBaglam));
					s_bOzel = true;
					s_strOzel = "ozel";
				}
				catch (Exception exErr)
				{
					s_strOzel = "STANDART " + exErr.getClass().getSimpleName();
					Log.w(AlparArkaPlan.ETIKET, "ozel bildirim gorunumu kurulamadi: " + exErr);
				}
			}
		});
	}

	static String ozelDurum()
	{
		return s_strOzel;
	}

	static int kucukSimge(Context kBaglam)
	{
		return R.drawable.alpar_simge;
	}

	/** Uygulamanın başlatıcı etkinliğini açan değişmez niyet; yoksa null */
	static PendingIntent oyunuAcNiyeti(Context kBaglam, int iIstek, String strEylem)
	{
		Intent kNiyet = kBaglam.getPackageManager().getLaunchIntentForPackage(kBaglam.getPackageName());
		if (kNiyet == null) return null;
		if (strEylem != null) kNiyet.setAction(strEylem);
		return PendingIntent.getActivity(kBaglam, iIstek, kNiyet,
			PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
	}

	// ==================== bildirimler ====================

	private static NotificationManager yonetici(Context kBaglam)
	{
		return (NotificationManager) kBaglam.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static void kilitDenetle()
	{
		PowerManager.WakeLock kKilit = s_kKilit;
		if (kKilit == null) return;

		if (s_kServis != null && AlparArkaPlan.gorevSuruyor() && !AlparArkaPlan.gorunur()) kKilit.acquire();
		else if (kKilit.isHeld()) kKilit.release();
	}

	private static void guncelle()
	{
		AlparArkaPlanServisi kServis = s_kServis;
		AlparArkaPlan.GorevGorunumu kG = AlparArkaPlan.gorunum();
		if (kServis == null || kG == null || kG.iDurum != AlparArkaPlan.GOREV_SURUYOR) return;

		try { yonetici(kServis).notify(SUREN_KIMLIK, surenBildirim(kServis, kG)); }
		catch (Exception exErr) { Log.w(AlparArkaPlan.ETIKET, "bildirim yenilenemedi: " + exErr); }
	}

	/**
	 * Kanal her başlatmada ve bitiş bildiriminde yeniden kurulur (tiklerde
	 * değil); sistem kullanıcının ayarını korur.
	 */
	private static void kanal(Context kBaglam, String[] asM)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

		NotificationChannel kKanal = new NotificationChannel(KANAL, asM[AlparArkaPlan.M_KANAL],
			NotificationManager.IMPORTANCE_LOW);
		kKanal.setDescription(asM[AlparArkaPlan.M_KANAL_ACIKLAMA]);
		yonetici(kBaglam).createNotificationChannel(kKanal);
	}

	private static Notification.Builder kurucu(Context kBaglam)
	{
		Notification.Builder kYapi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
			? new Notification.Builder(kBaglam, KANAL) : new Notification.Builder(kBaglam);
		return kYapi.setSmallIcon(kucukSimge(kBaglam)).setColor(0xFFC9A55C);
	}

	/** Süre: bir saatten azsa M_DK (dakika), değilse M_SA_DK (saat, dakika); dakika yukarı yuvarlanır */
	private static String sure(String[] asM, long lMs)
	{
		long lDk = (lMs + 59999L) / 60000L;
		if (lDk < 60) return String.format(asM[AlparArkaPlan.M_DK], lDk);
		return String.format(asM[AlparArkaPlan.M_SA_DK], lDk / 60, lDk % 60);
	}

	private static RemoteViews ozelGorunum(Context kBaglam, String strBaslik, String strMetin, String strBilgi)
	{
		RemoteViews kOzel = new RemoteViews(kBaglam.getPackageName(), R.layout.alpar_bildirim);
		kOzel.setTextViewText(R.id.alpar_baslik, strBaslik);
		kOzel.setTextViewText(R.id.alpar_metin, strMetin);
		kOzel.setTextViewText(R.id.alpar_bilgi, strBilgi);
		return kOzel;
	}

	/** Süren görevin bildirimi: başlık, oyunun metni, kalan süre, boss sayısı, bayrak ve iki düğme */
	private static Notification surenBildirim(Context kBaglam, AlparArkaPlan.GorevGorunumu kG)
	{
		String[] asM = kG.asMetin;
		String strMetin = kG.iMetin < asM.length ? asM[kG.iMetin] : "";
		String strBilgi = String.format(asM[AlparArkaPlan.M_KALAN],
			sure(asM, Math.max(0, kG.lBitis - SystemClock.elapsedRealtime())))
			+ " · " + String.format(asM[AlparArkaPlan.M_SAYAC], kG.iBoss);
		if ((kG.iBayrak & AlparArkaPlan.BAYRAK_OLDU) != 0)
			strBilgi += " · " + asM[AlparArkaPlan.M_OLDU_KISA];
		else if ((kG.iBayrak & AlparArkaPlan.BAYRAK_OTOAV) == 0)
			strBilgi += " · " + asM[AlparArkaPlan.M_OTOAV_KAPALI_KISA];

		PendingIntent kDur = PendingIntent.getService(kBaglam, 4,
			new Intent(kBaglam, AlparArkaPlanServisi.class).setAction(DURDUR), PendingIntent.FLAG_IMMUTABLE);
		PendingIntent kDon = oyunuAcNiyeti(kBaglam, 2, OYUNA_DON);

		Notification.Builder kYapi = kurucu(kBaglam)
			.setContentTitle(asM[AlparArkaPlan.M_BASLIK])
			.setContentText(strMetin)
			.setSubText(strBilgi)
			.setOngoing(true)
			.setOnlyAlertOnce(true)
			.setShowWhen(false)
			.setContentIntent(kDon)
			.addAction(new Notification.Action.Builder(0, asM[AlparArkaPlan.M_DURDUR], kDur).build());
		if (kDon != null)
			kYapi.addAction(new Notification.Action.Builder(0, asM[AlparArkaPlan.M_OYUNA_DON], kDon).build());

		if (s_bOzel)
			kYapi.setCustomContentView(ozelGorunum(kBaglam, asM[AlparArkaPlan.M_BASLIK], strMetin, strBilgi))
				.setStyle(new Notification.DecoratedCustomViewStyle());
		return kYapi.build();
	}

	/** Bitiş bildirimi: sebep, görevin süresi ve yeniden başlatma çağrısı; dokununca oyun açılır */
	private static void bitisBildirimi(Context kBaglam, int iSebep)
	{
		AlparArkaPlan.GorevGorunumu kG = AlparArkaPlan.gorunum();
		int iMetin = iSebep >= 0 && iSebep < BITIS_METNI.length ? BITIS_METNI[iSebep] : -1;
		if (kG == null || iMetin < 0) return;

		String[] asM = kG.asMetin;
		String strBaslik = asM[iMetin];
		if (iSebep == AlparArkaPlan.GOREV_SISTEM && AlparArkaPlan.pilKisiti() == 1)
			strBaslik += " " + asM[AlparArkaPlan.M_PIL_KISITI];

		kanal(kBaglam, asM);
		Notification.Builder kYapi = kurucu(kBaglam)
			.setContentTitle(strBaslik)
			.setContentText(String.format(asM[AlparArkaPlan.M_TOPLAM],
				sure(asM, SystemClock.elapsedRealtime() - kG.lBaslangic)) + " " + asM[AlparArkaPlan.M_YENIDEN])
			.setAutoCancel(true);
		PendingIntent kAc = oyunuAcNiyeti(kBaglam, 3, null);
		if (kAc != null) kYapi.setContentIntent(kAc);

		yonetici(kBaglam).notify(BITIS_KIMLIK, kYapi.build());
	}
}
