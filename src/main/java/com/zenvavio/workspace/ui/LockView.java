/*
 * Runs a lock screen as a two-page pager: page 0 holds the password entry (or a plain page when no
 * password is set) and page 1 holds the slide-to-unlock text, a notification list, a camera
 * shortcut and a slide-up panel for wifi, bluetooth, ring mode, orientation, flashlight, music,
 * volume and brightness. onFinishInflate builds all of this from stored preferences,
 * onAttachedToWindow registers the screen, phone-state and music receivers, and
 * onDetachedFromWindow cancels posted runnables, unregisters, unbinds and frees the wallpaper and
 * camera. Shortcuts that leave the lock screen end in release(), which notifies the listener and
 * then asks the ScreenStateController callback to unlock. Delayed work goes through one Handler,
 * and the wallpaper is scaled on an AsyncTask and handed back in onPostExecute.
 */
package com.zenvavio.workspace.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.AlarmClock;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvavio.workspace.activity.ScreenLockActivity;
import com.zenvavio.workspace.activity.Wallpaper;
import com.zenvavio.workspace.controlcenter.ControlHelper;
import com.zenvavio.workspace.controlcenter.ControlLayout;
import com.zenvavio.workspace.controlcenter.PreferenceStore;
import com.zenvavio.workspace.controlcenter.ThreeStateButton;
import com.zenvavio.workspace.controlcenter.ToggleImageButton;
import com.zenvavio.workspace.controller.ScreenStateController;
import com.zenvavio.workspace.helper.UnlockHelper;
import com.zenvavio.workspace.lib.ZenvavioWorkspace;
import com.zenvavio.workspace.noti.NotificationItem;
import com.zenvavio.workspace.noti.NotificationListener;
import com.zenvavio.workspace.noti.NotificationService;
import com.zenvavio.workspace.phonex.lock.R;
import com.zenvavio.workspace.service.ScreenLockService;
import com.zenvavio.workspace.utils.AppUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The view is its own listener for button clicks, notification row clicks, both seek bars, the
 * three-state ring button, the toggle buttons and the notification service, so each callback below
 * switches on the source view or id.
 */
public class LockView extends LinearLayout implements View.OnClickListener,
		AdapterView.OnItemClickListener, SeekBar.OnSeekBarChangeListener,
		ThreeStateButton.OnStateChangeListener, ToggleImageButton.OnToggleListener, NotificationListener {
	/**
	 * Static, so every LockView instance shares it. onFinishInflate sets it to 0 before any page
	 * is added, so the password page always sits in front of the main page at index 1.
	 */
	public static int pswPageIndex = 2;
	/**
	 * True when AppUtils reports a password type other than 0; it decides whether shortcuts first
	 * route through the password page or act at once.
	 */
	private boolean hasPassword;
	private boolean soundEnabled;
	/**
	 * When true, opening the panel fades the notification list and unlock text by alpha instead of
	 * hiding them, the fade tints page backgrounds, and the camera shortcut with a password opens
	 * ScreenLockActivity.
	 */
	private boolean useLockActivity;
	private ServiceConnection serviceConnection;
	private ScreenLockService lockService;
	private View backgroundView;
	private FadeRunnable fadeRunnable;
	private PowerManager powerManager;
	private ViewPager pager;
	private NotifyAdapter notifyAdapter;
	/**
	 * Index into notifications that sendPendingIntent fires; set by a row click or a swipe before
	 * the password page is shown, so it survives the password entry.
	 */
	private int selectedPosition;
	private Context context;
	private Handler handler;
	private TelephonyManager telephonyManager;
	private ScreenStateController callback;
	private Bitmap wallpaper;
	private UnlockHelper unlockHelper;
	private UnlockView unlockView;
	private View wallpaperView;
	private WallpaperTask wallpaperTask;
	private Bitmap scaledWallpaper;
	/**
	 * Set to true by initWallpaper and checked before wallpaperView alpha changes during pager
	 * drags and notification arrival.
	 */
	private boolean wallpaperLoaded;
	private Vibrator vibrator;
	/**
	 * Index pswPageIndex (0) holds the password or plain page and index 1 the main page;
	 * LockPagerAdapter serves these same View objects, and the list is cleared on detach.
	 */
	List<View> pages;
	/**
	 * Starts at 1 (the main page) and is updated by onPageSelected; panel slides fade the
	 * wallpaper only while it is 1.
	 */
	int currentPage;
	private int defaultWidth;
	private int defaultHeight;
	private Runnable timeoutRunnable;
	/**
	 * Ceiling for the black dim over the pages: 0.5 gives a colour alpha of (int)(255 * 0.5) =
	 * 127.
	 */
	private float maxAlpha;
	/**
	 * Latches to true once a notification is shown, after which setViewAlpha ignores every call,
	 * so the processed wallpaper stays fully opaque.
	 */
	private boolean fadeSkipped;
	/**
	 * True only while the panel is fully open (offset at least 1); setViewAlpha does nothing while
	 * it is set.
	 */
	boolean controlExpanded;
	ControlLayout slidingLayout;
	/**
	 * Cleared when the pager scrolls with the panel partly open and set again once the panel
	 * offset returns to 0; while false, panel slides leave the wallpaper alpha alone.
	 */
	boolean slideAllowed;
	private ScreenReceiver screenReceiver;
	private MusicReceiver musicReceiver;
	AudioManager audioManager;
	private TextView musicName;
	private Runnable flashRunnable;
	/**
	 * 500 ms debounce for the wifi, bluetooth and flashlight runnables, and the delay before the
	 * first call-state poll after screen on.
	 */
	private long delayMillis;
	private SeekBar volumeSeekBar;
	private SeekBar brightnessSeekBar;
	private Runnable updateTracksRunnable;
	ToggleImageButton musicPlayButton;
	private boolean wifiOn;
	private boolean bluetoothOn;
	/**
	 * Nulled on detach, which both stops a running poll from reposting itself and keeps
	 * ScreenReceiver from starting a new one.
	 */
	private Runnable repeatedAction;
	private boolean flashOn;
	private Runnable wifiToggleRunnable;
	private Runnable bluetoothToggleRunnable;
	/**
	 * Opened lazily by setFlashlight and kept open between toggles until onDetachedFromWindow
	 * releases it.
	 */
	private Camera camera;
	private ScreenStateController.Listener listener;
	private int screenHeight;
	private int screenWidth;
	private NotificationService notificationService;
	/**
	 * Backing list for NotifyAdapter; entries are added or edited only inside runnables posted to
	 * handler.
	 */
	private ArrayList<NotificationItem> notifications;

	public final void setCallback(ScreenStateController callback) {
		this.callback = callback;
	}

	public final void setListener(ScreenStateController.Listener listener) {
		this.listener = listener;
	}

	/**
	 * Constructor for creating the view in code. Views and system services are looked up later in
	 * onFinishInflate, so the runnables built here read telephonyManager, powerManager,
	 * audioManager and callback only when they run.
	 */
	public LockView(Context context){
		super(context);
		this.handler = new Handler();
		this.pages = new ArrayList<>();
		this.currentPage = 1;
		this.maxAlpha = 0.5F;
		this.fadeSkipped = false;
		this.controlExpanded = false;
		this.slideAllowed = true;
		this.screenReceiver = new ScreenReceiver();
		this.musicReceiver = new MusicReceiver();
		// Polls the call state while the screen stays on.
		this.repeatedAction = new Runnable() {
			public final void run() {
				try {
					// Any state other than idle (ringing or off-hook) hides the call view; idle
					// shows it.
					if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
						if (callback != null) {
							callback.setCallVisibility(View.GONE);
						}
					} else if (callback != null) {
						callback.setCallVisibility(View.VISIBLE);
					}

					// Reposts itself every 500 ms only while the screen is on; a screen-off ends
					// the loop, and ScreenReceiver starts it again on the next screen-on.
					if (powerManager.isScreenOn() && repeatedAction != null) {
						handler.postDelayed(repeatedAction, 500L);
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		// Unlocks through the callback directly, without release(), so no listener notice,
		// vibration or sound comes with it; onFinishInflate may post it with a 5-minute delay.
		this.timeoutRunnable = new Runnable() {
			public final void run() {
				if (callback != null) {
					callback.unlock();
				}
			}
		};
		// Syncs the play button with whether music is playing; onClick posts it 3 s after a
		// previous or next command.
		this.updateTracksRunnable = new Runnable() {
			public final void run() {
				if (musicPlayButton != null) {
					musicPlayButton.setChecked(audioManager.isMusicActive());
				}
			}
		};
		this.delayMillis = 500L;
		// Flips the torch and records the new state; since onClick removes and reposts it with a
		// 500 ms delay, several taps within that window produce a single toggle.
		this.flashRunnable = new Runnable() {
			public final void run() {
				setFlashlight(!flashOn);
				flashOn = !flashOn;
			}
		};
		// Reads wifiOn when it runs rather than when posted, so only the last toggle within the
		// debounce window is applied.
		this.wifiToggleRunnable = new Runnable() {
			public final void run() {
				ControlHelper.setWifiEnabled(context, wifiOn);
			}
		};
		this.bluetoothToggleRunnable = new Runnable() {
			public final void run() {
				ControlHelper.setBluetoothEnabled(bluetoothOn);
			}
		};
		// On connect, keeps the ScreenLockService only if the binder is its LocalBinder and
		// prepares its sound; disconnection leaves lockService as it was.
		this.serviceConnection = new ServiceConnection() {
			public final void onServiceDisconnected(ComponentName componentName) {
			}

			public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
				if (iBinder instanceof ScreenLockService.LocalBinder) {
					lockService = ((ScreenLockService.LocalBinder) iBinder).getService();
					lockService.initSound();
				}
			}
		};
		this.notifications = new ArrayList<>();
		this.context = context;
	}

	/**
	 * Inflation constructor; onFinishInflate, which builds the whole UI, follows only when the
	 * view comes from XML. Field setup matches the one-argument constructor.
	 */
	public LockView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.handler = new Handler();
		this.pages = new ArrayList<>();
		this.currentPage = 1;
		this.maxAlpha = 0.5F;
		this.fadeSkipped = false;
		this.controlExpanded = false;
		this.slideAllowed = true;
		this.screenReceiver = new ScreenReceiver();
		this.musicReceiver = new MusicReceiver();
		// Polls the call state while the screen stays on.
		this.repeatedAction = new Runnable() {
			public final void run() {
				try {
					if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
						if (callback != null) {
							callback.setCallVisibility(View.GONE);
						}
					} else if (callback != null) {
						callback.setCallVisibility(View.VISIBLE);
					}

					if (powerManager.isScreenOn() && repeatedAction != null) {
						handler.postDelayed(repeatedAction, 500L);
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		this.timeoutRunnable = new Runnable() {
			public final void run() {
				if (callback != null) {
					callback.unlock();
				}
			}
		};
		this.updateTracksRunnable = new Runnable() {
			public final void run() {
				if (musicPlayButton != null) {
					musicPlayButton.setChecked(audioManager.isMusicActive());
				}
			}
		};
		this.delayMillis = 500L;
		this.flashRunnable = new Runnable() {
			public final void run() {
				setFlashlight(!flashOn);
				flashOn = !flashOn;
			}
		};
		this.wifiToggleRunnable = new Runnable() {
			public final void run() {
				ControlHelper.setWifiEnabled(context, wifiOn);
			}
		};
		this.bluetoothToggleRunnable = new Runnable() {
			public final void run() {
				ControlHelper.setBluetoothEnabled(bluetoothOn);
			}
		};
		this.serviceConnection = new ServiceConnection() {
			public final void onServiceDisconnected(ComponentName componentName) {
			}

			public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
				if (iBinder instanceof ScreenLockService.LocalBinder) {
					lockService = ((ScreenLockService.LocalBinder) iBinder).getService();
					lockService.initSound();
				}
			}
		};
		this.notifications = new ArrayList<>();
		this.context = context;
	}

	/**
	 * Runs once the XML children exist, so findViewById works. Order matters: hasPassword must be
	 * known before the password page is chosen, and backgroundView must be found before
	 * initWallpaper runs.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		this.fadeRunnable = new FadeRunnable();
		this.powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
		this.telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
		// Password type 0 means no password, so the plain page is used and shortcuts act
		// immediately.
		this.hasPassword = AppUtils.getPasswordType(this.context) != 0;
		this.useLockActivity = AppUtils.shouldUseLockActivity(this.context);
		this.defaultWidth = AppUtils.getSavedWidth(this.context);
		this.defaultHeight = AppUtils.getSavedHeight(this.context);

		AppUtils.init();

		// The same preference both hides the in-view notification bar and is handed to
		// AppUtils.applyStatusBar.
		boolean defaultStatusBar = PreferenceStore.getBoolean(this.context, "key_statu_bar", false);
		if (defaultStatusBar) {
			findViewById(R.id.notifi_view).setVisibility(View.GONE);
		}

		AppUtils.applyStatusBar(this, defaultStatusBar);

		// The main page is inflated unattached; the pager adds it to the hierarchy only when
		// LockPagerAdapter instantiates it.
		View mainPage = View.inflate(this.context, R.layout.activity_demo, null);
		boolean enableCamera = PreferenceStore.getBoolean(this.context, "key_camera", true);
		if (enableCamera) {
			mainPage.findViewById(R.id.camera).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					LockView.this.onCameraClicked();
				}
			});
		} else {
			mainPage.findViewById(R.id.camera).setVisibility(View.GONE);
		}

		// With the index at 0, add(0, password) then add(1, main) yields the list [password,
		// main].
		pswPageIndex = 0;
		View pswContainer;

		if (this.hasPassword) {
			pswContainer = View.inflate(this.context, R.layout.psw_view, null);
			PswView pswView = (PswView) pswContainer.findViewById(R.id.psw_view);
			pswView.setLockView(this);
		} else {
			pswContainer = View.inflate(this.context, R.layout.other, null);
		}

		this.pages.add(pswPageIndex, pswContainer);
		this.pages.add(1, mainPage);

		this.pager = (ViewPager) this.findViewById(R.id.viewpager);
		this.pager.setAdapter(new LockPagerAdapter());
		// Opens on the main page, so swiping back to index 0 reaches the password page.
		this.pager.setCurrentItem(1);
		this.pager.setOnPageChangeListener(new PageChangeListener());

		this.unlockView = (UnlockView) mainPage.findViewById(R.id.unlock_view);
		this.unlockHelper = new UnlockHelper();
		this.unlockView.setTextColor(Color.GRAY);
		this.unlockView.setHighlightColor(PreferenceStore.getInt(this.context, "key_text_color", Color.WHITE));
		this.unlockView.setTypeface(AppUtils.getTypeface(context));

		String defaultText = this.context.getString(R.string.slide_to_unlock);
		String slidingText = PreferenceStore.getString(this.context, "key_sliding_text", defaultText);
		// Non-empty text gets a "> " prefix, e.g. "slide to unlock" becomes "> slide to unlock";
		// an empty preference stays empty. The result is then cut to fit the display width with
		// the unlock view's paint.
		if (!"".equals(slidingText)) {
			slidingText = "> " + slidingText;
		}

		slidingText = AppUtils.ellipsize(this.unlockView.getPaint(), slidingText, AppUtils.getDisplayWidth(this.context));
		this.unlockView.setText(slidingText);
		this.unlockView.refresh();
		this.backgroundView = this.findViewById(R.id.backgroud);

		// initWallpaper sets the background on backgroundView, which must already be found.
		this.initWallpaper();

		// Starts the unlock text animation only if the screen is already on; otherwise
		// ScreenReceiver starts it on the next screen-on.
		if (((PowerManager) this.context.getSystemService(Context.POWER_SERVICE)).isScreenOn()) {
			this.setUnlockViewActive(true);
		}

		// The vibrator stays null when vibration is off, which release checks before vibrating.
		boolean enableVibrate = PreferenceStore.getBoolean(this.context, "key_vibrate", true);
		if (enableVibrate) {
			this.vibrator = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);
		}

		// The service arrives asynchronously through serviceConnection, so a release before it
		// connects finds lockService null and plays no sound.
		this.soundEnabled = PreferenceStore.getBoolean(this.context, "key_sound", true);
		if (this.soundEnabled) {
			try {
				Intent serviceIntent = new Intent(this.context, ScreenLockService.class);
				this.context.bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		ZenvavioWorkspace workspaceObj = new ZenvavioWorkspace();
		// When this call returns 0 or less, timeoutRunnable is posted to unlock after 300000 ms,
		// i.e. 5 minutes.
		if (workspaceObj.reflectNativeDip0(this.context) <= 0) {
			this.handler.postDelayed(this.timeoutRunnable, 300000L);
		}

		this.audioManager = (AudioManager) this.getContext().getSystemService(Context.AUDIO_SERVICE);

		this.musicName = (TextView) mainPage.findViewById(R.id.music_name);

		mainPage.findViewById(R.id.imv_flash).setOnClickListener(this);
		mainPage.findViewById(R.id.imv_calculator).setOnClickListener(this);
		mainPage.findViewById(R.id.imv_timmer).setOnClickListener(this);
		((ToggleImageButton) mainPage.findViewById(R.id.toggle_wifi)).setChecked(ControlHelper.isWifiEnabled(this.context));

		((ToggleImageButton) mainPage.findViewById(R.id.toogle_bluetooth)).setChecked(ControlHelper.isBluetoothEnabled());

		((ToggleImageButton) mainPage.findViewById(R.id.toogle_orientation)).setChecked(ControlHelper.isOrientationLocked(this.context));

		((ToggleImageButton) mainPage.findViewById(R.id.toggle_wifi)).setOnToggleListener(this);
		((ToggleImageButton) mainPage.findViewById(R.id.toogle_bluetooth)).setOnToggleListener(this);
		((ToggleImageButton) mainPage.findViewById(R.id.toogle_orientation)).setOnToggleListener(this);

		// Above Android M the ring control is a two-state toggle between vibrate and normal; on M
		// and below it is a three-state button, so the layout's view class must match the branch
		// taken here.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M){
			((ToggleImageButton) mainPage.findViewById(R.id.mode_ring)).setOnToggleListener(this);
			((ToggleImageButton) mainPage.findViewById(R.id.mode_ring)).setChecked(ControlHelper.isSilentMode(this.getContext()));
		}else {
			((ThreeStateButton) mainPage.findViewById(R.id.mode_ring)).setOnStateChangeListener(this);
			((ThreeStateButton) mainPage.findViewById(R.id.mode_ring)).setState(ControlHelper.getRingMode(this.getContext()));
		}

		mainPage.findViewById(R.id.music_prev).setOnClickListener(this);
		this.musicPlayButton = (ToggleImageButton) mainPage.findViewById(R.id.music_play);
		this.musicPlayButton.setOnClickListener(this);
		mainPage.findViewById(R.id.btn_layout_slideup__next).setOnClickListener(this);
		mainPage.findViewById(R.id.imv_camera).setOnClickListener(this);

		// Range is 0 to the music stream's maximum; the listener is attached after setProgress, so
		// the initial value is not written back.
		this.volumeSeekBar = (SeekBar) mainPage.findViewById(R.id.seekbar_volumn);
		this.volumeSeekBar.setMax(this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		this.volumeSeekBar.setProgress(this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		this.volumeSeekBar.setOnSeekBarChangeListener(this);
		this.brightnessSeekBar = (SeekBar) mainPage.findViewById(R.id.skb_layout_slideup_brightness);
		// Brightness runs 0 to 255, and moves are passed to callback.setBrightness.
		this.brightnessSeekBar.setMax(255);
		this.brightnessSeekBar.setProgress(ControlHelper.getBrightness(this.context));
		this.brightnessSeekBar.setOnSeekBarChangeListener(this);

		this.slidingLayout = (ControlLayout) mainPage.findViewById(R.id.sliding_layout);
		this.slidingLayout.setPanelSlideListener(new ControlLayout.PanelSlideListener() {
			@Override
			public final void onPanelSlide(float f) {
				// With the lock activity, list and text fade as the panel opens: offset 0.25 gives
				// alpha 0.75.
				if (useLockActivity) {
					findViewById(R.id.notify_listview).setAlpha(1F - f);
					findViewById(R.id.unlock_view).setAlpha(1F - f);
				}

				// When the panel is fully open the play button is resynced, and controlExpanded
				// then blocks setViewAlpha.
				if (f >= 1F) {
					if (musicPlayButton != null) {
						musicPlayButton.setChecked(audioManager.isMusicActive());
					}

					controlExpanded = true;
				} else {
					controlExpanded = false;
				}

				// The panel back at rest re-enables wallpaper fades that a pager scroll had
				// blocked.
				if (slidingLayout.getSlideOffset() <= 0F) {
					slideAllowed = true;
				}

				// On the main page the wallpaper view's alpha follows the panel offset, e.g. half
				// open gives 0.5.
				if (currentPage == 1 && slideAllowed) {
					setViewAlpha(wallpaperView, f);
				}
			}

			@Override
			public final void onPanelStateChanged(ControlLayout.PanelState state) {
				// While dragging, the camera shortcut is hidden; without the lock activity the
				// list and text are hidden too, since they are not faded in that mode.
				if (ControlLayout.PanelState.DRAGGING == state) {
					findViewById(R.id.camera_layout).setVisibility(View.INVISIBLE);
					if (!useLockActivity) {
						findViewById(R.id.notify_listview).setVisibility(View.INVISIBLE);
						findViewById(R.id.unlock_view).setVisibility(View.INVISIBLE);
					}
				} else if (ControlLayout.PanelState.COLLAPSED == state) {
					findViewById(R.id.camera_layout).setVisibility(View.VISIBLE);
					if (!useLockActivity) {
						findViewById(R.id.notify_listview).setVisibility(View.VISIBLE);
						findViewById(R.id.unlock_view).setVisibility(View.VISIBLE);
					}
				}
			}
		});
		// Tapping the faded area outside the panel collapses it.
		this.slidingLayout.setFadeOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				slidingLayout.setPanelState(ControlLayout.PanelState.COLLAPSED);
			}
		});

		// The notification service is only looked up on KitKat and later; when it is null, no list
		// adapter or listener is set up and notifyAdapter stays null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			this.notificationService = NotificationService.getInstance();
		}

		if (this.notificationService != null) {
			// Clears the service's notifications before listening to it.
			this.notificationService.clearAll();
			notifyAdapter = new NotifyAdapter(this.context);
			NotifyListView notifyListView = (NotifyListView) mainPage.findViewById(R.id.notify_listview);
			notifyListView.setAdapter(this.notifyAdapter);
			notifyListView.setOnItemClickListener(this);
			notifyListView.enableSwipe(true);
			// A swipe does the same as a row click: with a password it flags the PswView and shows
			// the password page, otherwise it fires the notification's intent at once.
			notifyListView.setSwipeListener(new NotifyListView.SwipeListener() {
				public final void onSwiped(int index) {
					try {
						selectedPosition = index;

						if (hasPassword) {
							View pswContainer = pages.get(pswPageIndex);
							PswView pswView = (PswView) pswContainer.findViewById(R.id.psw_view);
							pswView.setOpenNotification(true);
							pager.setCurrentItem(pswPageIndex);
						} else {
							sendPendingIntent();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			// Registered last, so onNotification never runs before notifyAdapter exists.
			this.notificationService.setListener(this);
		}
	}

	/**
	 * Receivers registered here are unregistered in onDetachedFromWindow. Phone-state broadcasts
	 * keep the call view in step with the call state, and the many player-specific actions feed
	 * MusicReceiver with track names.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		IntentFilter filter = new IntentFilter();
		filter.setPriority(1000);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		this.context.registerReceiver(screenReceiver, filter);

		try {
			IntentFilter musicFilter = new IntentFilter();
			musicFilter.addAction("com.android.music.metachanged");
			musicFilter.addAction("com.android.music.playstatechanged");
			musicFilter.addAction("com.android.music.playbackcomplete");
			musicFilter.addAction("com.android.music.queuechanged");
			musicFilter.addAction("com.nullsoft.winamp.metachanged");
			musicFilter.addAction("com.amazon.mp3.metachanged");
			musicFilter.addAction("com.sonyericsson.music.metachanged");
			musicFilter.addAction("com.samsung.sec.android.MusicPlayer.metachanged");
			musicFilter.addAction("com.andrew.apollo.metachanged");
			musicFilter.addAction("com.htc.music.playstatechanged");
			musicFilter.addAction("com.htc.music.playbackcomplete");
			musicFilter.addAction("com.htc.music.metachanged");
			musicFilter.addAction("com.miui.player.playstatechanged");
			musicFilter.addAction("com.miui.player.playbackcomplete");
			musicFilter.addAction("com.miui.player.metachanged");
			musicFilter.addAction("com.real.IMP.playstatechanged");
			musicFilter.addAction("com.real.IMP.playbackcomplete");
			musicFilter.addAction("com.real.IMP.metachanged");
			musicFilter.addAction("com.sonyericsson.music.playbackcontrol.ACTION_TRACK_STARTED");
			musicFilter.addAction("com.sonyericsson.music.playbackcontrol.ACTION_PAUSED");
			musicFilter.addAction("com.sonyericsson.music.TRACK_COMPLETED");
			musicFilter.addAction("com.sonyericsson.music.metachanged");
			musicFilter.addAction("com.sonyericsson.music.playbackcomplete");
			musicFilter.addAction("com.sonyericsson.music.playstatechanged");
			musicFilter.addAction("com.rdio.android.metachanged");
			musicFilter.addAction("com.rdio.android.playstatechanged");
			musicFilter.addAction("com.samsung.sec.android.MusicPlayer.playstatechanged");
			musicFilter.addAction("com.samsung.sec.android.MusicPlayer.playbackcomplete");
			musicFilter.addAction("com.samsung.sec.android.MusicPlayer.metachanged");
			musicFilter.addAction("com.sec.android.app.music.playstatechanged");
			musicFilter.addAction("com.sec.android.app.music.playbackcomplete");
			musicFilter.addAction("com.sec.android.app.music.metachanged");
			musicFilter.addAction("com.nullsoft.winamp.playstatechanged");
			musicFilter.addAction("com.spotify.music.metadatachanged");
			musicFilter.addAction("com.amazon.mp3.playstatechanged");
			musicFilter.addAction("com.rhapsody.playstatechanged");
			musicFilter.addAction("com.maxmpz.audioplayer.playstatechanged");
			musicFilter.addAction("fm.last.android.metachanged");
			musicFilter.addAction("fm.last.android.playbackpaused");
			musicFilter.addAction("fm.last.android.playbackcomplete");
			musicFilter.addAction("com.adam.aslfms.notify.playstatechanged");
			musicFilter.addAction("net.jjc1138.android.scrobbler.action.MUSIC_STATUS");
			// Registration sits in its own try, so a failure here is logged without affecting the
			// screen receiver registered above.
			this.context.registerReceiver(musicReceiver, musicFilter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cancels every runnable this view posts, then frees the wallpaper, receivers, service binding
	 * and camera; the whole body is in one try, so an exception skips the remaining steps but
	 * super still runs.
	 */
	@Override
	protected void onDetachedFromWindow() {
		try {
			this.handler.removeCallbacks(this.fadeRunnable);
			this.handler.removeCallbacks(this.updateTracksRunnable);
			// Removing the timeout keeps a detached view from calling callback.unlock five minutes
			// later.
			this.handler.removeCallbacks(this.timeoutRunnable);
			if (this.unlockHelper != null) {
				this.unlockHelper.cancel();
			}

			if (this.repeatedAction != null) {
				this.handler.removeCallbacks(this.repeatedAction);
				// Nulling it as well as removing it stops a poll that is already running from
				// reposting itself.
				this.repeatedAction = null;
			}

			this.handler.removeCallbacks(this.flashRunnable);
			this.handler.removeCallbacks(this.wifiToggleRunnable);
			this.handler.removeCallbacks(this.bluetoothToggleRunnable);
			if (this.notificationService != null) {
				this.notificationService.setListener(null);
			}

			// Also pauses the fade, so a step already queued does not touch the pages.
			fadeRunnable.paused = true;

			// The drawable is detached and emptied before the wallpaper bitmap is recycled, so no
			// later draw reaches a recycled bitmap. While the wallpaper task may still be scaling
			// it, the bitmap is left to the garbage collector instead.
			Drawable backgroundDrawable = backgroundView.getBackground();
			backgroundView.setBackgroundDrawable(null);
			if (backgroundDrawable instanceof WallpaperDrawable) {
				((WallpaperDrawable) backgroundDrawable).clearBitmap(null);
			}

			if (wallpaper != null && (wallpaperTask == null || wallpaperTask.getStatus() == AsyncTask.Status.FINISHED)) {
				wallpaper.recycle();
				wallpaper = null;
			}

			this.pages.clear();
			try {
				context.unregisterReceiver(this.screenReceiver);
				context.unregisterReceiver(this.musicReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Only unbinds when onFinishInflate bound; lockService is nulled first so a later
			// release plays no sound.
			if (this.soundEnabled) {
				this.lockService = null;
				this.context.unbindService(this.serviceConnection);
			}

			this.listener = null;
			// Releasing the camera also turns the torch off, and a later setFlashlight would
			// reopen it.
			if (this.camera != null) {
				this.camera.release();
				this.camera = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onDetachedFromWindow();
	}

	/**
	 * An exception from child touch handling is logged and the event reported as unhandled,
	 * instead of propagating out of the lock screen.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		try {
			return super.dispatchTouchEvent(ev);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		try {
			return super.onTouchEvent(motionEvent);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Fires the contentIntent of the notification at selectedPosition and releases even if that
	 * fails, e.g. an out-of-range index is logged and the screen still unlocks.
	 */
	public final void sendPendingIntent() {
		try {
			this.notifications.get(this.selectedPosition).contentIntent.send();
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.release();
	}

	/**
	 * Order: listener.onUnlock, detach the PswView back-reference, 50 ms vibration, unlock sound
	 * if the service is bound, then callback.unlock. Listener and callback are nulled after use,
	 * so a repeat call skips both; one try wraps all steps, so an exception ends the rest.
	 */
	public final void release() {
		try {
			if (this.listener != null) {
				this.listener.onUnlock();
				this.listener = null;
			}

			if (this.hasPassword) {
				View pswContainer = this.pages.get(pswPageIndex);
				PswView pswView = (PswView) pswContainer.findViewById(R.id.psw_view);
				pswView.setLockView(null);
			}

			if (this.vibrator != null) {
				this.vibrator.vibrate(50L);
			}

			if (this.soundEnabled) {
				try {
					if (this.lockService != null) {
						this.lockService.playUnlockSound();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (this.callback != null) {
				this.callback.unlock();
				this.callback = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Three routes: password with lock activity starts ScreenLockActivity, password without it
	 * flags the PswView to open the camera after entry and shows the password page, and no
	 * password launches the camera now.
	 */
	public final void onCameraClicked() {
		if (this.hasPassword) {
			if (this.useLockActivity) {
				Intent lockActivityIntent = new Intent(this.context, ScreenLockActivity.class);
				lockActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				this.context.startActivity(lockActivityIntent);
			} else {
				View pswContainer = this.pages.get(pswPageIndex);
				PswView pswShow = (PswView) pswContainer.findViewById(R.id.psw_view);
				pswShow.setOpenCamera(true);
				this.pager.setCurrentItem(pswPageIndex);
			}
		} else {
			this.launchCamera();
		}
	}

	/**
	 * Opens the still-image camera in a new task and releases whether or not the launch succeeds.
	 */
	public final void launchCamera() {
		try {
			Intent camIntent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
			camIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			this.context.startActivity(camIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.release();
	}

	/**
	 * Collects installed packages whose lower-cased name contains "calcul" and launches the first
	 * with a launch intent, trying only the second as a fallback. E.g. [a.calculator without
	 * launcher, b.calcul] launches b. With no match nothing starts, but release still runs.
	 */
	public final void launchCalculator() {
		PackageManager packageManager = context.getPackageManager();

		List<String> calculatorPackages = new ArrayList<>();

		try {
			List<PackageInfo> installedPackages = packageManager.getInstalledPackages(0);

			for (PackageInfo packageInfo : installedPackages) {
				if (packageInfo.packageName.toLowerCase(Locale.US).contains("calcul")) {
					calculatorPackages.add(packageInfo.packageName);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (!calculatorPackages.isEmpty()) {
			String primaryCalculator = calculatorPackages.get(0);
			Intent primaryIntent = packageManager.getLaunchIntentForPackage(primaryCalculator);

			if (primaryIntent == null) {
				if (calculatorPackages.size() > 1) {
					String secondCalculator = calculatorPackages.get(1);
					Intent secondIntent = packageManager.getLaunchIntentForPackage(secondCalculator);
					if (secondIntent != null) {
						secondIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(secondIntent);
					}
				}
			} else {
				primaryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(primaryIntent);
			}
		}

		this.release();
	}

	/**
	 * Opens the set-alarm screen; a failed launch is ignored without logging and the screen still
	 * releases.
	 */
	public final void launchAlarm() {
		try {
			final Intent intent = new Intent(AlarmClock.ACTION_SET_ALARM);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception ignore) {
		}

		this.release();
	}

	/**
	 * Starts or stops the UnlockHelper animation on the unlock text; ScreenReceiver calls it on
	 * screen on and off.
	 */
	private void setUnlockViewActive(boolean active) {
		if (this.unlockHelper != null) {
			if (active) {
				this.unlockHelper.start(this.unlockView);
			} else {
				this.unlockHelper.stop(this.unlockView);
			}
		}
	}

	/**
	 * Shows the saved wallpaper, or the first bundled image when AppUtils returns none, at full
	 * size on backgroundView. wallpaperView starts transparent and later gets a quarter-size
	 * processed copy from WallpaperTask.
	 */
	private void initWallpaper() {
		String wallpaperKey = PreferenceStore.getString(this.context, "key_set_gallery", "");
		boolean hasWallpaper = !"".equals(wallpaperKey);
		this.wallpaper = AppUtils.loadWallpaper(this.context);

		Drawable backgroundDrawable;

		if (this.wallpaper != null) {
			backgroundDrawable = new LockView.WallpaperDrawable(this.wallpaper, this.context);
		} else {
			InputStream inputStream = this.getResources().openRawResource(Wallpaper.resIds[0]);
			this.wallpaper = BitmapFactory.decodeStream(inputStream);
			backgroundDrawable = new LockView.WallpaperDrawable(this.wallpaper, this.context);

			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		this.backgroundView.setBackgroundDrawable(backgroundDrawable);
		this.wallpaperView = this.findViewById(R.id.iv_image);
		this.wallpaperLoaded = true;

		// wallpaperView begins at alpha 0; panel slides, pager drags and arriving notifications
		// raise it later.
		if (this.wallpaperLoaded) {
			this.setViewAlpha(this.wallpaperView, 0F);
			this.wallpaperTask = new WallpaperTask();
			this.wallpaperTask.execute();
		} else {
			this.wallpaperView.setVisibility(View.GONE);
		}
	}

	/**
	 * Ignores a null view and does nothing while fadeSkipped or controlExpanded is set, so callers
	 * cannot override those states.
	 */
	private void setViewAlpha(View view, float alpha) {
		if (view != null && !this.fadeSkipped && !this.controlExpanded) {
			view.setAlpha(alpha);
		}
	}

	/**
	 * Opens the camera on first use. Turning on selects torch mode, then starts a preview on a new
	 * SurfaceTexture; turning off selects flash off and stops the preview, but the camera stays
	 * open until detach.
	 */
	public final void setFlashlight(boolean isOn) {
		try {
			if (this.camera == null) {
				this.camera = Camera.open();
			}

			Camera.Parameters params = this.camera.getParameters();

			if (!isOn) {
				params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				this.camera.setParameters(params);
				this.camera.stopPreview();
			} else {
				params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				this.camera.setParameters(params);
				SurfaceTexture surfaceTexture = new SurfaceTexture(0);
				this.camera.setPreviewTexture(surfaceTexture);
				this.camera.startPreview();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * With a password the row index is kept, the PswView is told to open the notification after
	 * entry, and the password page is shown; without one the intent fires at once.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			this.selectedPosition = position;

			if (this.hasPassword) {
				View pswContainer = this.pages.get(pswPageIndex);
				PswView pswView = (PswView) pswContainer.findViewById(R.id.psw_view);
				pswView.setOpenNotification(true);
				this.pager.setCurrentItem(pswPageIndex);
			} else {
				this.sendPendingIntent();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Records the measured size for WallpaperDrawable and stores it only when larger than the
	 * value read at inflation, e.g. saved width 1080: 720 is not stored, 1440 is.
	 */
	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		this.screenWidth = width;
		this.screenHeight = height;

		if (this.screenWidth > this.defaultWidth) {
			PreferenceStore.putInt(this.context, "key_screen_width", this.screenWidth);
		}

		if (this.screenHeight > this.defaultHeight) {
			PreferenceStore.putInt(this.context, "key_screen_height", this.screenHeight);
		}
	}

	/**
	 * fromUser is not checked, so programmatic progress changes also set volume or brightness;
	 * volume uses flags 0, which shows no system volume UI.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (seekBar == this.volumeSeekBar) {
			this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
		} else if (seekBar == this.brightnessSeekBar) {
			if (this.callback != null) {
				this.callback.setBrightness(progress);
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Maps the ringer mode to its icon on the main page's ring button; an unknown mode leaves
	 * resourceId at 0 and the icon unchanged.
	 */
	@Override
	public final void onRingModeChanged(int mode) {
		int resourceId = 0;

		switch (mode) {
			case AudioManager.RINGER_MODE_NORMAL:
				resourceId = R.drawable.mode_ring;
				break;
			case AudioManager.RINGER_MODE_SILENT:
				resourceId = R.drawable.mode_mute;
				break;
			case AudioManager.RINGER_MODE_VIBRATE:
				resourceId = R.drawable.mode_vibrate;
				break;
		}

		if (resourceId != 0) {
			ThreeStateButton button = (ThreeStateButton) this.pages.get(1).findViewById(R.id.mode_ring);
			button.setImageResource(resourceId);
		}
	}

	/**
	 * Wifi and bluetooth are debounced: the desired state is stored and the runnable reposted 500
	 * ms later, so on, off, on within that time gives a single "on". Ring mode maps checked to
	 * vibrate and unchecked to normal, unless ControlHelper reports it locked; orientation applies
	 * at once.
	 */
	@Override
	public final void onToggleChanged(ToggleImageButton button, boolean checked) {
		switch (button.getId()) {
			case R.id.toggle_wifi:
				this.wifiOn = checked;
				this.handler.removeCallbacks(this.wifiToggleRunnable);
				this.handler.postDelayed(this.wifiToggleRunnable, this.delayMillis);
				break;
			case R.id.toogle_bluetooth:
				this.bluetoothOn = checked;
				this.handler.removeCallbacks(this.bluetoothToggleRunnable);
				this.handler.postDelayed(this.bluetoothToggleRunnable, this.delayMillis);
				break;
			case R.id.mode_ring:
				try {
					if(!ControlHelper.isRingModeLocked(context)){
						ControlHelper.setRingMode(this.context, checked ? AudioManager.RINGER_MODE_VIBRATE : AudioManager.RINGER_MODE_NORMAL);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case R.id.toogle_orientation:
				ControlHelper.setOrientationLocked(this.context, checked);
				break;
		}
	}

	/**
	 * Play sends pause or play according to the current playback state. Previous and next refresh
	 * the play button 3 s later. Timer and calculator with a password set a flag on the PswView,
	 * collapse the panel and show the password page.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.music_play:
				String action = audioManager.isMusicActive() ? "pause" : "play";
				PreferenceStore.sendMusicCommand(context, action);
				break;
			case R.id.music_prev:
				PreferenceStore.sendMusicCommand(context, "previous");
				handler.removeCallbacks(updateTracksRunnable);
				handler.postDelayed(updateTracksRunnable, 3000L);
				break;
			case R.id.btn_layout_slideup__next:
				PreferenceStore.sendMusicCommand(context, "next");
				handler.removeCallbacks(updateTracksRunnable);
				handler.postDelayed(updateTracksRunnable, 3000L);
				break;
			case R.id.imv_flash:
				handler.removeCallbacks(flashRunnable);
				handler.postDelayed(flashRunnable, delayMillis);
				break;
			case R.id.imv_timmer:
				if(hasPassword){
					View pswContainer = pages.get(pswPageIndex);
					PswView pswView = (PswView) pswContainer.findViewById(R.id.psw_view);
					pswView.setOpenTimer(true);
					slidingLayout.setPanelState(ControlLayout.PanelState.COLLAPSED);
					pager.setCurrentItem(pswPageIndex);
				}else {
					launchAlarm();
				}
				break;
			case R.id.imv_calculator:
				if(hasPassword){
					View pswContainer = pages.get(pswPageIndex);
					PswView pswView = (PswView) pswContainer.findViewById(R.id.psw_view);
					pswView.setOpenCalculator(true);
					slidingLayout.setPanelState(ControlLayout.PanelState.COLLAPSED);
					pager.setCurrentItem(pswPageIndex);
				}else {
					launchCalculator();
				}
				break;
			case R.id.imv_camera:
				onCameraClicked();
				break;
		}
	}

	/**
	 * Serves the pages list directly: each page View is its own key, so isViewFromObject compares
	 * identity, and destroy and instantiate look the page up by position.
	 */
	final class LockPagerAdapter extends PagerAdapter {
		private LockView owner;

		private LockPagerAdapter() {
			super();
			this.owner = LockView.this;
		}

		@Override
		public final void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(this.owner.pages.get(position));
		}

		@Override
		public final int getCount() {
			return this.owner.pages.size();
		}

		@Override
		public final Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(this.owner.pages.get(position), 0);
			return this.owner.pages.get(position);
		}

		@Override
		public final boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	/**
	 * Links pager movement to the panel and, with a password, to the black dim over both pages and
	 * the wallpaper view's alpha.
	 */
	final class PageChangeListener implements ViewPager.OnPageChangeListener {
		private LockView owner;

		private PageChangeListener() {
			super();
			this.owner = LockView.this;
		}

		@Override
		public final void onPageScrollStateChanged(int state) {
		}

		@Override
		public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// Any pager scroll while the panel is partly open collapses it and blocks panel-driven
			// wallpaper fades until the panel reaches offset 0.
			if (this.owner.slidingLayout.getSlideOffset() > 0F) {
				this.owner.controlExpanded = false;
				this.owner.slideAllowed = false;
				this.owner.slidingLayout.setPanelState(ControlLayout.PanelState.COLLAPSED);
			}

			try {
				// Without a password no dimming or wallpaper fading happens during drags.
				if (!this.owner.hasPassword) {
					return;
				}

				// Dim strength is 0.5 times the visible share of the left page, e.g. offset 0.3
				// gives alpha 0.35, colour alpha (int)(255 * 0.35) = 89.
				float visibleFraction = 1F - Math.abs(positionOffset);
				float alpha = this.owner.maxAlpha * visibleFraction;
				// A drag between pages 0 and 1 reports position 0 with an offset strictly between
				// 0 and 1; offset exactly 1 while on the main page counts too.
				boolean towardsPassword = (position == pswPageIndex && positionOffset > 0F && positionOffset < 1F) || (this.owner.currentPage == 1 && positionOffset == 1F);
				// The pager reports offsets below 1, so offset 0 on the password page is arrival.
				// The timed fade then carries on from the alpha the drag left behind.
				boolean reachedPassword = position == pswPageIndex && positionOffset == 0F;
				int color = Color.argb((int) (255F * alpha), 0, 0, 0);
				if (towardsPassword) {
					if (this.owner.useLockActivity) {
						this.owner.pages.get(pswPageIndex).findViewById(R.id.psw_view).setBackgroundColor(color);
						this.owner.pages.get(1).findViewById(R.id.main_bg).setBackgroundColor(color);
					}

					// The drag drives alpha itself, so the timed fade is paused and its starting
					// alpha set to the drag's value; the wallpaper view follows 1 - offset, e.g.
					// 0.7 at offset 0.3.
					this.owner.fadeRunnable.paused = true;
					this.owner.fadeRunnable.alpha = alpha;
					if (this.owner.wallpaperLoaded) {
						this.owner.setViewAlpha(this.owner.wallpaperView, 1F - positionOffset);
					}
				} else if (reachedPassword) {
					// Removing before posting keeps only one fade chain running.
					this.owner.handler.removeCallbacks(this.owner.fadeRunnable);
					this.owner.fadeRunnable.paused = false;
					this.owner.handler.postDelayed(this.owner.fadeRunnable, 10L);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		/**
		 * Landing on page 0 with no password counts as unlocking; leaving the password page resets
		 * the PswView and clears its pending-notification flag. The page is then recorded and
		 * controlExpanded cleared.
		 */
		@Override
		public final void onPageSelected(int position) {
			try {
				if (position == pswPageIndex) {
					if (!this.owner.hasPassword) {
						this.owner.release();
					}
				} else {
					((PswView) this.owner.pages.get(pswPageIndex).findViewById(R.id.psw_view)).reset();
					((PswView) this.owner.pages.get(pswPageIndex).findViewById(R.id.psw_view)).setOpenNotification(false);
				}

				this.owner.controlExpanded = false;
				this.owner.currentPage = position;
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * A new package is appended through the adapter; a known package whose non-null text differs
	 * gets its text updated in place. E.g. list holds p with "a": p with "b" updates, q is added,
	 * p with "a" changes nothing.
	 */
	@Override
	public final void onNotification(NotificationItem notification) {
		try {
			boolean textChanged = false;
			boolean isNew = true;
			Iterator<NotificationItem> iterator = this.notifications.iterator();

			// Entries are matched by package name only, and the first match ends the scan.
			while (iterator.hasNext()) {
				NotificationItem existing = iterator.next();
				if (notification.packageName.equals(existing.packageName)) {
					if (notification.text != null && existing.text != null && !notification.text.equals(existing.text)) {
						textChanged = true;
						this.notifyAdapter.updateNotification(notification, false);
					}

					isNew = false;
					break;
				}
			}

			if (isNew) {
				this.notifyAdapter.updateNotification(notification, true);
			} else if (!textChanged) {
				notification.icon = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Handles screen on and off and phone-state changes while attached, reaching the view's fields
	 * through owner.
	 */
	final class ScreenReceiver extends BroadcastReceiver {
		private LockView owner;

		private ScreenReceiver() {
			super();
			this.owner = LockView.this;
		}

		@Override
		public final void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				if (Intent.ACTION_SCREEN_ON.equals(action)) {
					// On screen-on the list is invalidated so rows are rebuilt, but only if there
					// are notifications.
					if (this.owner.notifyAdapter != null && this.owner.notifyAdapter.getCount() > 0) {
						this.owner.notifyAdapter.notifyDataSetInvalidated();
					}

					this.owner.setUnlockViewActive(true);
					// The call-state poll only starts below Android O, with a callback present and
					// repeatedAction not nulled by detach; its first run comes after 500 ms.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && this.owner.callback != null && this.owner.repeatedAction != null) {
						this.owner.handler.postDelayed(this.owner.repeatedAction, this.owner.delayMillis);
					}
				} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
					this.owner.setUnlockViewActive(false);
				} else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
					try {
						TelephonyManager telephony = (TelephonyManager) this.owner.context.getSystemService(Context.TELEPHONY_SERVICE);
						// Idle shows the call view and any other state hides it; if reading the
						// state fails, the view is shown.
						if (telephony.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
							if (this.owner.callback != null) {
								this.owner.callback.setCallVisibility(View.VISIBLE);
							}
						} else if (this.owner.callback != null) {
							this.owner.callback.setCallVisibility(View.GONE);
						}
					} catch (Exception e) {
						e.printStackTrace();
						if (this.owner.callback != null) {
							this.owner.callback.setCallVisibility(View.VISIBLE);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Adapter over notifications; rows are recycled with an ItemHolder kept in the view tag.
	 */
	final class NotifyAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public NotifyAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		/**
		 * Posts the change to handler so list edits and notifyDataSetChanged happen on the
		 * handler's thread. Not new: the text of the first entry with the same package and id is
		 * replaced; with no such entry nothing changes but the list still refreshes. Any
		 * notification then makes the wallpaper opaque and latches fadeSkipped.
		 */
		public final void updateNotification(NotificationItem notification, final boolean isNew) {
			LockView.this.handler.post(new Runnable() {
				public final void run() {
					if (LockView.this.notifications != null) {
						if (!isNew) {
							Iterator<NotificationItem> it = LockView.this.notifications.iterator();

							while (it.hasNext()) {
								NotificationItem item = it.next();
								if (notification.packageName.equals(item.packageName) &&
										notification.id == item.id) {
									item.text = notification.text;
									break;
								}
							}
						} else {
							LockView.this.notifications.add(notification);
						}

						notifyDataSetChanged();
						if (wallpaperLoaded && LockView.this.notifications.size() > 0) {
							setViewAlpha(LockView.this.wallpaperView, 1F);
							LockView.this.fadeSkipped = true;
						}
					}
				}
			});
		}

		@Override
		public final int getCount() {
			return LockView.this.notifications.size();
		}

		@Override
		public final Object getItem(int index) {
			// Returns the index, not the notification; rows are read from the notifications list
			// directly.
			return index;
		}

		@Override
		public final long getItemId(int index) {
			return index;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			ItemHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.abs_notification, null);
				holder = new ItemHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.imageView);
				holder.title = (TextView) convertView.findViewById(R.id.name);
				holder.text = (TextView) convertView.findViewById(R.id.msg);
				holder.time = (TextView) convertView.findViewById(R.id.when);
				convertView.setTag(holder);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}

			// A failed bind is logged and returns the row as is, so a recycled row can keep its
			// previous content.
			try {
				NotificationItem notification = LockView.this.notifications.get(position);
				holder.icon.setImageDrawable(notification.icon);
				holder.title.setText(notification.title);
				holder.text.setText(notification.text);
				holder.time.setText(notification.time);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;
		}

		final class ItemHolder {
			ImageView icon;
			TextView title;
			TextView text;
			TextView time;
		}
	}

	/**
	 * Scales the wallpaper to a quarter off the UI thread and sets the processed result on
	 * wallpaperView afterwards.
	 */
	final class WallpaperTask extends AsyncTask<Void, Void, Void> {
		private LockView owner;

		private WallpaperTask() {
			super();
			this.owner = LockView.this;
		}

		@Override
		protected final Void doInBackground(Void... params) {
			return this.loadScaledWallpaper();
		}

		@Override
		protected final void onPostExecute(Void result) {
			// Runs on the UI thread; with no scaled bitmap nothing changes. If notifications came
			// first, the view is made opaque here too.
			if (this.owner.scaledWallpaper != null) {
				WallpaperDrawable drawable = new WallpaperDrawable(this.owner.scaledWallpaper, this.owner.context);
				this.owner.wallpaperView.setBackgroundDrawable(drawable);
				if (this.owner.wallpaperLoaded && this.owner.notifications.size() > 0) {
					this.owner.setViewAlpha(this.owner.wallpaperView, 1F);
					this.owner.fadeSkipped = true;
				}
			}

			super.onPostExecute(result);
		}

		private Void loadScaledWallpaper() {
			try {
				if (this.owner.wallpaper != null) {
					// Quarter size, e.g. 1080x1920 becomes 270x480. A side under 4 pixels becomes
					// 0, which createScaledBitmap rejects; the exception is logged and
					// scaledWallpaper stays null.
					Bitmap scaled = Bitmap.createScaledBitmap(this.owner.wallpaper, this.owner.wallpaper.getWidth() / 4, this.owner.wallpaper.getHeight() / 4, true);
					this.owner.scaledWallpaper = AppUtils.processWallpaper(scaled, this.owner.context);
					// createScaledBitmap may return the source itself when no scaling is needed,
					// and the source must not be recycled here.
					if (scaled != this.owner.wallpaper) {
						scaled.recycle();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}
	}

	/**
	 * Stretches the whole bitmap over a fixed destination rectangle with no aspect correction,
	 * drawing in SRC mode and reporting itself opaque.
	 */
	final class WallpaperDrawable extends Drawable {
		private LockView owner;
		private final Paint paint;
		private Bitmap bitmap;
		private Rect srcRect;
		private Rect dstRect;
		private int width;
		private int height;

		private WallpaperDrawable(Bitmap bitmap, Context context) {
			super();
			this.owner = LockView.this;
			this.bitmap = bitmap;
			this.width = AppUtils.getDisplayWidth(context);
			this.height = AppUtils.getDisplayHeight(context);
			// Keep the portrait orientation: width is the shorter side.
			if (this.width > this.height) {
				// Swap by addition, e.g. 1920x1080: width 3000, height 1920, then width 1080.
				this.width += this.height;
				this.height = this.width - this.height;
				this.width -= this.height;
			}

			// A measured view size, once onSizeChanged has run, overrides the display size.
			if (LockView.this.screenWidth > 0 && LockView.this.screenHeight > 0) {
				this.width = LockView.this.screenWidth;
				this.height = LockView.this.screenHeight;
			}

			this.srcRect = new Rect(0, 0, this.bitmap.getWidth(), this.bitmap.getHeight());
			this.dstRect = new Rect(0, 0, this.width, this.height);
			this.paint = new Paint();
			PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC);
			this.paint.setXfermode(xfermode);
		}

		@Override
		public final void draw(Canvas canvas) {
			// Re-syncs the destination with the latest measured size on each draw, so a drawable
			// created before measuring still fills the view.
			if (this.owner.screenHeight > 0 && this.dstRect.bottom != this.owner.screenHeight) {
				this.dstRect.bottom = this.owner.screenHeight;
			}

			if (this.owner.screenWidth > 0 && this.dstRect.right != this.owner.screenWidth) {
				this.dstRect.right = this.owner.screenWidth;
			}

			if (this.bitmap != null) {
				canvas.drawBitmap(this.bitmap, this.srcRect, this.dstRect, this.paint);
			}

		}

		@Override
		public final int getOpacity() {
			return PixelFormat.OPAQUE;
		}

		/**
		 * View bounds are ignored; drawing uses dstRect only.
		 */
		@Override
		public final void setBounds(int left, int top, int right, int bottom) {
		}

		@Override
		public final void setAlpha(int alpha) {
			// Any caller that fades, tints or filters this drawable gets
			// UnsupportedOperationException.
			throw new UnsupportedOperationException("Not supported with this drawable");
		}

		@Override
		public final void setColorFilter(ColorFilter colorFilter) {
			throw new UnsupportedOperationException("Not supported with this drawable");
		}

		@Override
		public final void setDither(boolean dither) {
			throw new UnsupportedOperationException("Not supported with this drawable");
		}

		@Override
		public final void setFilterBitmap(boolean filter) {
			throw new UnsupportedOperationException("Not supported with this drawable");
		}

		@Override
		public final int getIntrinsicWidth() {
			return this.width;
		}

		@Override
		public final int getIntrinsicHeight() {
			return this.height;
		}

		@Override
		public final int getMinimumWidth() {
			return this.width;
		}

		@Override
		public final int getMinimumHeight() {
			return this.height;
		}

		public final void clearBitmap(Bitmap bitmap) {
			// The argument is ignored; dropping the reference makes draw paint nothing, which
			// onDetachedFromWindow needs before recycling the bitmap.
			this.bitmap = null;
		}
	}

	/**
	 * Reads a track name from player broadcasts and posts it to the music label on the handler.
	 */
	final class MusicReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			try {
				// The first extra present wins.
				String trackName = null;
				// A key present with a null value falls through to the next key; broadcasts with
				// none of the keys leave the label unchanged.
				if (intent.hasExtra("track")) {
					trackName = intent.getStringExtra("track");
				}

				if (trackName == null && intent.hasExtra("TRACK_NAME")) {
					trackName = intent.getStringExtra("TRACK_NAME");
				}

				if (trackName == null && intent.hasExtra("com.amazon.mp3.track")) {
					trackName = intent.getStringExtra("com.amazon.mp3.track");
				}

				if (trackName != null) {
					final String track = trackName;
					LockView.this.handler.post(new Runnable() {
						public final void run() {
							musicName.setText(track);
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Raises alpha in steps of 0.05 every 10 ms up to the target captured from maxAlpha at
	 * construction, e.g. 0.35 to 0.5 takes three steps. With the lock activity each step tints
	 * both page backgrounds black; paused stops both stepping and reposting.
	 */
	final class FadeRunnable implements Runnable {
		private LockView owner;
		public float alpha;
		public boolean paused;
		private float targetAlpha;

		private FadeRunnable() {
			super();
			this.owner = LockView.this;
			this.paused = false;
			this.targetAlpha = this.owner.maxAlpha;
		}

		@Override
		public final void run() {
			if (!this.paused && this.alpha < this.targetAlpha) {
				this.alpha += 0.05F;
				// Clamps an overshoot, e.g. 0.48 + 0.05 = 0.53 becomes 0.5.
				if (this.alpha >= this.targetAlpha) {
					this.alpha = this.targetAlpha;
				}

				if (this.owner.useLockActivity) {
					int color = Color.argb((int) (255F * this.alpha), 0, 0, 0);
					this.owner.pages.get(pswPageIndex).findViewById(R.id.psw_view).setBackgroundColor(color);
					this.owner.pages.get(1).findViewById(R.id.main_bg).setBackgroundColor(color);
				}
			}

			// Reposts only while unpaused and below target, so reaching the target ends the chain.
			if (!this.paused && this.alpha < this.targetAlpha) {
				this.owner.handler.postDelayed(this, 10L);
			}

		}
	}
}
