/*
 * Builds and runs the application's main SWT window: creating the shell, wiring shell, keyboard
 * and tray behaviour, and deciding how the window first appears. It also watches the core's global
 * manager so that each download present at start-up, or added later, gets a display name, a
 * one-time migration flag and an expiry timer. Those downloads also feed a removal veto and an
 * alert-popup filter. The window is built in one of two ways. With a core at construction,
 * listeners are registered at once. Without one, the window is created and shown first, and
 * init(core) later registers the listeners and fires the lifecycle event. The flags isReady and
 * disposedOrDisposing, the dms_Startup batch and the static tray item are shared between the
 * UI-thread tasks and the background start-up thread.
 */
package com.galderia.azureus.ui.swt.shells.main;

import com.galderia.azureus.core.AzureusCore;
import com.galderia.azureus.core.torrent.PlatformTorrentUtils;
import com.galderia.azureus.core.util.FeatureAvailability;
import com.galderia.azureus.ui.IUIIntializer;
import com.galderia.azureus.ui.UIFunctionsManager;
import com.galderia.azureus.ui.html.zona.VideoPlayer;
import com.galderia.azureus.ui.html.zona.ZonaBrowser;
import com.galderia.azureus.ui.swt.Initializer;
import com.galderia.azureus.ui.swt.browser.listener.ReportListener;
import com.galderia.azureus.ui.swt.utils.PlayNowList;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MainShell;
import org.eclipse.swt.widgets.Shell;
import org.lanlelin.azureus2.core3.config.COConfigurationManager;
import org.lanlelin.azureus2.core3.config.impl.ConfigurationChecker;
import org.lanlelin.azureus2.core3.config.impl.ConfigurationDefaults;
import org.lanlelin.azureus2.core3.download.DownloadManager;
import org.lanlelin.azureus2.core3.download.DownloadManagerState;
import org.lanlelin.azureus2.core3.global.GlobalManager;
import org.lanlelin.azureus2.core3.global.GlobalManagerDownloadRemovalVetoException;
import org.lanlelin.azureus2.core3.global.GlobalManagerDownloadWillBeRemovedListener;
import org.lanlelin.azureus2.core3.global.GlobalManagerListener;
import org.lanlelin.azureus2.core3.logging.LogAlert;
import org.lanlelin.azureus2.core3.logging.LogEvent;
import org.lanlelin.azureus2.core3.logging.LogIDs;
import org.lanlelin.azureus2.core3.logging.LogRelationUtils;
import org.lanlelin.azureus2.core3.torrent.TOTorrent;
import org.lanlelin.azureus2.core3.torrent.TOTorrentException;
import org.lanlelin.azureus2.core3.util.AEDiagnostics;
import org.lanlelin.azureus2.core3.util.AEDiagnosticsEvidenceGenerator;
import org.lanlelin.azureus2.core3.util.AERunnable;
import org.lanlelin.azureus2.core3.util.AERunnableBoolean;
import org.lanlelin.azureus2.core3.util.AEThread2;
import org.lanlelin.azureus2.core3.util.Constants;
import org.lanlelin.azureus2.core3.util.Debug;
import org.lanlelin.azureus2.core3.util.FileUtil;
import org.lanlelin.azureus2.core3.util.IndentWriter;
import org.lanlelin.azureus2.core3.util.SimpleTimer;
import org.lanlelin.azureus2.core3.util.SystemTime;
import org.lanlelin.azureus2.core3.util.TimerEvent;
import org.lanlelin.azureus2.core3.util.TimerEventPerformer;
import org.lanlelin.azureus2.plugins.PluginInterface;
import org.lanlelin.azureus2.plugins.PluginListener;
import org.lanlelin.azureus2.plugins.sharing.ShareException;
import org.lanlelin.azureus2.plugins.sharing.ShareManager;
import org.lanlelin.azureus2.pluginsimpl.local.PluginInitializer;
import org.lanlelin.azureus2.ui.swt.Alerts;
import org.lanlelin.azureus2.ui.swt.Messages;
import org.lanlelin.azureus2.ui.swt.OpenTorrentWindow;
import org.lanlelin.azureus2.ui.swt.UIExitUtilsSWT;
import org.lanlelin.azureus2.ui.swt.Utils;
import org.lanlelin.azureus2.ui.swt.mainwindow.IMainWindow;
import org.lanlelin.azureus2.ui.swt.mainwindow.IMainWindowListener;
import org.lanlelin.azureus2.ui.swt.mainwindow.SWTThread;
import org.lanlelin.azureus2.ui.swt.sharing.progress.ProgressWindow;
import org.lanlelin.azureus2.ui.swt.shells.MessageBoxShell;
import org.lanlelin.azureus2.ui.swt.views.utils.ManagerUtils;
import org.lanlelin.azureus2.ui.systray.SystemTraySWT;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.normevel.core.utils.ExceptionHelper;
import ru.normevel.search.zona.ZonaEntitySearchResult;
import ru.quasatec.i18n.MessageText;
import ru.quasatec.platform.PlatformManager;
import ru.quasatec.platform.PlatformManagerCapabilities;
import ru.quasatec.platform.PlatformManagerFactory;

/**
 * Main window controller that also contributes a section to diagnostic dumps through generate().
 */
public class MainWindow
	implements IMainWindow, AEDiagnosticsEvidenceGenerator
{
	/**
	 * SLF4J logger; in this class it is used only to trace the start of playVideo.
	 */
	private static final Logger logger = LoggerFactory.getLogger( MainWindow.class );

	private static final LogIDs LOGID = LogIDs.GUI;

	/**
	 * Created by createWindow and stays hidden until showMainWindow or setVisible makes it
	 * visible.
	 */
	protected Shell shell;

	private Display display;

	private AzureusCore core;

	private IUIIntializer uiInitializer;

	private UIFunctionsImpl uiFunctions;

	/**
	 * Static, so it is shared by every instance. It is set only in showMainWindow when the tray is
	 * enabled and creation succeeds. While it is null, the close and iconify handlers skip all
	 * tray behaviour.
	 */
	private static SystemTraySWT systemTraySWT;

	private boolean firstMinimize = true;

	private long lCurrentTrackTime = 0;

	private long lCurrentTrackTimeIdle = 0;

	/**
	 * Set at the start of _dispose and reset to false when the close is vetoed. Shell listeners
	 * return early while it is true, so close and iconify events raised during shutdown dialogs
	 * are ignored.
	 */
	private boolean disposedOrDisposing;

	/**
	 * Snapshot of the downloads present when the core was attached. processStartupDMS consumes it
	 * once and then nulls it.
	 */
	private DownloadManager[] dms_Startup;

	/**
	 * Becomes true only as the last step of showMainWindow and is cleared by _dispose. setVisible
	 * does nothing to the shell while it is false.
	 */
	protected boolean isReady = false;

	private String lastShellStatus = null;

	/**
	 * True only for the two-argument constructor. It makes showMainWindow pump pending events for
	 * up to five seconds before tray setup.
	 */
	private boolean delayedCore = false;

	/**
	 * Insertion-ordered, so listeners are notified in the order they were added; adding the same
	 * listener twice has no effect.
	 */
	private LinkedHashSet<IMainWindowListener> mainWindowListeners = new LinkedHashSet<>();

	/**
	 * Core-present path: the window is built in a task queued on the SWT thread, while the
	 * download listeners below are registered on the calling thread. Unlike the delayed-core path,
	 * registration happens here rather than in _init.
	 */
	public MainWindow( AzureusCore _core, final Display _display, final IUIIntializer _uiInitializer )
	{
		core = _core;
		display = _display;
		uiInitializer = _uiInitializer;

		// Registers this window so that generate() writes its section into diagnostic dumps.
		AEDiagnostics.addEvidenceGenerator( this );

		disposedOrDisposing = false;

		Utils.execSWTThread( new AERunnable()
		{
			@Override
			public void runSupport()
			{
				try
				{
					// A failure is logged as an alert instead of propagating, so the splash
					// progress below is still ended.
					createWindow( _uiInitializer );
				}
				catch( Throwable e )
				{
					org.lanlelin.azureus2.core3.logging.Logger.log( new LogAlert( false, "Error Initialize MainWindow", e ));
				}
				if( _uiInitializer != null )
				{
					_uiInitializer.abortProgress();
				}
			}
		});

		GlobalManager globalManager = core.getGlobalManager();
		// Captured before the added-listener is registered; downloads added later arrive through
		// downloadManagerAdded instead.
		dms_Startup = globalManager.getDownloadManagers().toArray( new DownloadManager[0] );

		// Only downloadManagerAdded does work here. It wraps the single download in an array so it
		// takes the same path as the start-up batch.
		globalManager.addListener( new GlobalManagerListener()
		{
			@Override
			public void seedingStatusChanged( boolean seeding_only_mode, boolean b )
			{
			}

			@Override
			public void downloadManagerRemoved( DownloadManager dm )
			{
			}

			@Override
			public void downloadManagerAdded( DownloadManager manager )
			{
				downloadAdded( new DownloadManager[]{ manager });
			}

			@Override
			public void destroyed()
			{
			}

			@Override
			public void destroyInitiated()
			{
			}
		}, false );

		// Removal veto: only DRM content whose data is being deleted prompts the user. Button 0 is
		// delete and button 1 is cancel, which is the default. The removing thread blocks until
		// the dialog closes, and any result other than 0 throws the veto so the removal is
		// abandoned.
		globalManager.addDownloadWillBeRemovedListener( new GlobalManagerDownloadWillBeRemovedListener()
		{
			@Override
			public void downloadWillBeRemoved( DownloadManager dm, boolean remove_torrent, boolean remove_data )
				throws GlobalManagerDownloadRemovalVetoException
			{
				if( PlatformTorrentUtils.isContentDRM( dm.getTorrent() ) && remove_data )
				{
					String key = "v3.mb.deletePurchased.";
					String title = MessageText.getString( key + "title" );
					String message = MessageText.getString( key + "text", new String[]{ dm.getDisplayName() });
					MessageBoxShell mb = new MessageBoxShell( title, message, new String[]{ MessageText.getString( key + "button.delete" ), MessageText.getString( key + "button.cancel" ) }, 1 );
					mb.setRelatedObject( dm );

					mb.open( null );
					int result = mb.waitUntilClosed();
					if( result != 0 )
					{
						throw( new GlobalManagerDownloadRemovalVetoException( "", true ));
					}
				}
			}
		});

		// Alert popup filter. Alerts with no related download are always allowed. Alerts for a
		// download flagged low-noise, or whose hash is in the play-now list, are suppressed. A
		// TOTorrentException while reading the hash falls through to allow the popup.
		Alerts.addListener( new Alerts.AlertListener()
		{
			@Override
			public boolean allowPopup( Object[] relatedObjects, int type )
			{
				DownloadManager subject_dm = (DownloadManager)LogRelationUtils.queryForClass( relatedObjects, DownloadManager.class );
				if( subject_dm == null )
				{
					return( true );
				}

				if( subject_dm.getDownloadState().getFlag( DownloadManagerState.FLAG_LOW_NOISE ))
				{
					return( false );
				}

				try
				{
					boolean play_now = PlayNowList.contains( subject_dm.getTorrent().getHashWrapper() );

					if( play_now )
					{
						return( false );
					}
				}
				catch( TOTorrentException e )
				{
				}

				return( true );
			}
		});
	}

	/**
	 * Delayed-core path: the core stays null until init() is called. The window is created,
	 * pending events are drained and the window is shown, all in one SWT-thread task.
	 */
	public MainWindow( final Display _display, final IUIIntializer _uiInitializer )
	{
		delayedCore = true;
		display = _display;
		uiInitializer = _uiInitializer;

		AEDiagnostics.addEvidenceGenerator( this );

		Utils.execSWTThread( new AERunnable()
		{
			@Override
			public void runSupport()
			{
				try
				{
					createWindow( _uiInitializer );
				}
				catch( Throwable e )
				{
					e.printStackTrace();
					org.lanlelin.azureus2.core3.logging.Logger.log( new LogAlert( false, "Error Initialize MainWindow", e ));
				}

				// dispatch pending events before showing the window
				while( !display.isDisposed() && display.readAndDispatch() )
				{
				}

				// The shell is registered with the browser singleton before it is shown.
				ZonaBrowser.registerBrowser( shell );
				// Dereferences the initializer without a null check, so this constructor requires
				// a non-null IUIIntializer.
				showMainWindow( _uiInitializer.isMinimized() );
			}
		});
	}

	/**
	 * Completes the delayed-core path by running _init on the SWT thread and then ending the
	 * splash progress.
	 */
	public void init( final AzureusCore _core )
	{
		Utils.execSWTThread( new AERunnable()
		{
			@Override
			public void runSupport()
			{
				_init( _core );
				if( uiInitializer != null )
				{
					uiInitializer.abortProgress();
				}
			}
		});
	}

	/**
	 * Attaches the core, re-arms the dispose guard, snapshots the downloads and registers the same
	 * three listeners as the core-present constructor. It then fires the lifecycle event and
	 * starts the start-up batch. It relies on createWindow having already set uiFunctions, which
	 * holds when the constructor's SWT task ran first.
	 */
	public void _init( AzureusCore _core )
	{
		core = _core;
		disposedOrDisposing = false;

		GlobalManager globalManager = core.getGlobalManager();
		dms_Startup = globalManager.getDownloadManagers().toArray( new DownloadManager[0] );

		// Same added-download handling as the core-present constructor.
		globalManager.addListener( new GlobalManagerListener()
		{
			@Override
			public void seedingStatusChanged( boolean seeding_only_mode, boolean b )
			{
			}

			@Override
			public void downloadManagerRemoved( DownloadManager dm )
			{
			}

			@Override
			public void downloadManagerAdded( DownloadManager manager )
			{
				downloadAdded( new DownloadManager[]{ manager });
			}

			@Override
			public void destroyed()
			{
			}

			@Override
			public void destroyInitiated()
			{
			}
		}, false );

		// Same DRM removal veto as the core-present constructor: anything other than the delete
		// button cancels the removal.
		globalManager.addDownloadWillBeRemovedListener( new GlobalManagerDownloadWillBeRemovedListener()
		{
			@Override
			public void downloadWillBeRemoved( DownloadManager dm, boolean remove_torrent, boolean remove_data )
				throws GlobalManagerDownloadRemovalVetoException
			{
				if( PlatformTorrentUtils.isContentDRM( dm.getTorrent() ) && remove_data )
				{
					String key = "v3.mb.deletePurchased.";
					String title = MessageText.getString( key + "title" );
					String message = MessageText.getString( key + "text", new String[]{ dm.getDisplayName() });
					MessageBoxShell mb = new MessageBoxShell( title, message, new String[]{ MessageText.getString( key + "button.delete" ), MessageText.getString( key + "button.cancel" ) }, 1 );
					mb.setRelatedObject( dm );

					mb.open( null );
					int result = mb.waitUntilClosed();
					if( result != 0 )
					{
						throw( new GlobalManagerDownloadRemovalVetoException( "", true ));
					}
				}
			}
		});

		// Same popup filter: low-noise or play-now downloads get no popups, while alerts with no
		// download are allowed.
		Alerts.addListener( new Alerts.AlertListener()
		{
			@Override
			public boolean allowPopup( Object[] relatedObjects, int type )
			{
				DownloadManager subject_dm = (DownloadManager)LogRelationUtils.queryForClass( relatedObjects, DownloadManager.class );
				if( subject_dm == null )
				{
					return( true );
				}

				if( subject_dm.getDownloadState().getFlag( DownloadManagerState.FLAG_LOW_NOISE ))
				{
					return( false );
				}

				try
				{
					boolean play_now = PlayNowList.contains( subject_dm.getTorrent().getHashWrapper() );
					if( play_now )
					{
						return( false );
					}
				}
				catch( TOTorrentException e )
				{
				}

				return( true );
			}
		});

		// Fire event that we finally can start using this core.
		core.triggerLifeCycleComponentCreated( uiFunctions );

		// In the delayed path this is the call that actually processes downloads. The earlier call
		// from createWindow found dms_Startup null, because the core was not yet attached, and
		// returned at once.
		processStartupDMS();
	}

	/**
	 * Called from createWindow only when a core is present. Outside safe mode it opens view 9 if
	 * the tracker host has torrents. It opens view 7 if shares exist now or if the share count
	 * saved at the last close-down was above zero. Both views are queued with a zero delay on the
	 * SWT thread.
	 */
	private void postPluginSetup( AzureusCore core )
	{
		if( core == null )
		{
			return;
		}

		if( !Constants.isSafeMode )
		{
			if( core.getTrackerHost().getTorrents().length > 0 )
			{
				Utils.execSWTThreadLater( 0, new Runnable()
				{
					@Override
					public void run()
					{
						uiFunctions.openView( 9, null );
					}
				});
			}

			PluginInterface pi = PluginInitializer.getDefaultInterface();
			try
			{
				final ShareManager share_manager = pi.getShareManager();
				pi.addListener( new PluginListener()
				{
					@Override
					public void initializationComplete()
					{
					}

					@Override
					public void closedownInitiated()
					{
						// Saving the share count at close-down lets the next start open the share
						// view even when getShares() is empty at that moment.
						COConfigurationManager.setParameter( "GUI_SWT_share_count_at_close", share_manager.getShares().length );
					}

					@Override
					public void closedownComplete()
					{
					}
				});

				if( share_manager.getShares().length > 0 || COConfigurationManager.getIntParameter( "GUI_SWT_share_count_at_close" ) > 0 )
				{
					Utils.execSWTThreadLater( 0, new Runnable()
					{
						@Override
						public void run()
						{
							uiFunctions.openView( 7, null );
						}
					});
				}
			}
			catch( ShareException e )
			{
				Debug.out( e );
			}
		}

		// Created in safe mode as well; only a null core skips it.
		new ProgressWindow( display );
	}

	/**
	 * Processes the start-up snapshot on a minimum-priority background thread so the UI thread is
	 * not held up. The array is cleared after use, so a second call finds it null and returns at
	 * once.
	 */
	private void processStartupDMS()
	{
		AEThread2 t = new AEThread2( "v3.mw.dmAdded", true )
		{
			@Override
			public void run()
			{
				long start = SystemTime.getCurrentTime();

				if( dms_Startup == null || dms_Startup.length == 0 )
				{
					dms_Startup = null;

					return;
				}

				downloadAdded( dms_Startup );

				dms_Startup = null;

				// Logs the elapsed milliseconds for the batch.
				org.lanlelin.azureus2.core3.logging.Logger.logDebug( getClass(), "psDMS " + ( SystemTime.getCurrentTime() - start ) + "ms" );
			}
		};
		t.setPriority( Thread.MIN_PRIORITY );
		t.start();
	}

	/**
	 * For each download, a null manager or a null torrent is skipped. Otherwise it fills in a
	 * missing display name, applies a one-time migration mark and schedules an expiry stop. The
	 * method runs both on the start-up thread and from global-manager callbacks.
	 */
	private void downloadAdded( DownloadManager[] dms )
	{
		boolean executeActivities = false;

		for( final DownloadManager dm : dms )
		{
			if( dm == null )
			{
				continue;
			}

			DownloadManagerState state = dm.getDownloadState();

			TOTorrent torrent = dm.getTorrent();

			if( torrent == null )
			{
				continue;
			}

			// A content title replaces the display name only when none is set; for example, a
			// title of "Movie" with a null display name becomes the name, while an existing name
			// is kept.
			String title = PlatformTorrentUtils.getContentTitle( torrent );
			if( title != null && title.length() > 0 && state.getDisplayName() == null )
			{
				state.setDisplayName( title );
			}

			// Runs only on the first start of a new version, for complete downloads, when the
			// stored Last Version compares at or below 3.1.1.1.
			if( ConfigurationChecker.isNewVersion() && dm.getAssumedComplete() && Constants.compareVersions( COConfigurationManager.getStringParameter( "Last Version" ), "3.1.1.1" ) <= 0 )
			{
				// getOffsetTime(-60000) is one minute before now, so only downloads completed more
				// than a minute ago are marked as opened.
				if( state.getLongParameter( DownloadManagerState.PARAM_DOWNLOAD_COMPLETED_TIME ) < SystemTime.getOffsetTime( -( 60 * 1000 )))
				{
					PlatformTorrentUtils.setHasBeenOpened( dm, true );
				}
			}

			boolean enable_one_time_activities = PlatformTorrentUtils.isContent( torrent, true ) || PlatformTorrentUtils.getContentNetworkID( torrent ) == 3L;

			if( !executeActivities && !enable_one_time_activities && !state.getFlag( DownloadManagerState.FLAG_LOW_NOISE ) && dm.isPersistent() )
			{
				executeActivities = true;
			}

			if( enable_one_time_activities )
			{
				long now = SystemTime.getCurrentTime();

				final long expires_on = PlatformTorrentUtils.getExpiresOn( torrent );

				// Only a future expiry is scheduled; a value at or before now, including 0,
				// schedules nothing.
				if( expires_on > now )
				{
					SimpleTimer.addEvent( "dm Expirey", expires_on, new TimerEventPerformer()
					{
						@Override
						public void perform( TimerEvent event )
						{
							// Setting FLAG_LOW_NOISE before the stop makes the popup filter
							// suppress alerts tied to this download.
							dm.getDownloadState().setFlag( DownloadManagerState.FLAG_LOW_NOISE, true );
							ManagerUtils.asyncStopDelete( dm, DownloadManager.STATE_STOPPED, true, true, null );
						}
					});
				}
			}
		}
	}

	/**
	 * Publishes a new UIFunctionsImpl, disposes any previous shell and builds a hidden new one,
	 * wiring its listeners while advancing the splash step by step. The finally block runs even if
	 * setup throws, so layout, the start-up batch and plugin setup still happen.
	 */
	protected void createWindow( IUIIntializer uiInitializer )
	{
		long startTime = SystemTime.getCurrentTime();
		uiFunctions = new UIFunctionsImpl( this );
		UIFunctionsManager.setUIFunctions( uiFunctions );
		Utils.disposeComposite( shell );

		increaseProgress( uiInitializer, "splash.initializeGui" );

		System.out.println( "UIFunctions/ImageLoad took " + ( SystemTime.getCurrentTime() - startTime ) + "ms" );

		startTime = SystemTime.getCurrentTime();

		shell = new MainShell( display, SWT.SHELL_TRIM );

		// Kept hidden here; showMainWindow decides whether and how it appears.
		shell.setVisible( false );

		// A Close on the display deletes the running.txt file from the user directory.
		display.addListener( SWT.Close, new Listener()
		{
			@Override
			public void handleEvent( Event event )
			{
				File file = FileUtil.getUserFile( "running.txt" );
				if( file != null )
				{
					file.delete();
				}
			}
		});

		// The window cannot be resized below 1024 by 600 pixels.
		shell.setMinimumSize( 1024, 600 );
		shell.setBackground( display.getSystemColor( SWT.COLOR_WHITE ));

		try
		{
			// Lets code that only holds the shell look up this window object under the key
			// "class".
			shell.setData( "class", this );

			shell.setText( "Zona" );

			Utils.setShellIcon( shell );

			// Size and position are persisted in configuration under the "window" prefix.
			Utils.linkShellMetricsToConfig( shell, "window" );

			System.out.println( "new shell took " + ( SystemTime.getCurrentTime() - startTime ) + "ms" );
			startTime = SystemTime.getCurrentTime();

			increaseProgress( uiInitializer, "v3.splash.initSkin" );

			// However the shell gets disposed, shutdown runs through dispose(false, false); the
			// guard makes repeat calls a no-op that returns true.
			shell.addDisposeListener( new DisposeListener()
			{
				@Override
				public void widgetDisposed( DisposeEvent event )
				{
					dispose( false, false );
				}
			});

			shell.addShellListener( new ShellAdapter()
			{
				@Override
				public void shellClosed( final ShellEvent event )
				{
					if( disposedOrDisposing )
					{
						return;
					}

					// Closing goes to the tray instead only when a tray exists and both "Enable
					// System Tray" and "Close To Tray" are on. minimizeToTray clears event.doit,
					// so the shell survives.
					if( systemTraySWT != null )
					{
						if( COConfigurationManager.getBooleanParameter( "Enable System Tray" ) && COConfigurationManager.getBooleanParameter( "Close To Tray" ))
						{
							minimizeToTray( event );
							return;
						}
					}
					// If dispose returns false, for example because the user declined the
					// uploading warning, doit is false and the shell stays open.
					event.doit = dispose( false, false );
				}

				@Override
				public void shellActivated( ShellEvent event )
				{
					// Make sure modal shell gets focus if one is open
					Shell modalShell = Utils.findFirstShellWithStyle( SWT.APPLICATION_MODAL );
					// While any application-modal shell is open, it is activated instead of the
					// main shell, so the main shell cannot cover it.
					if( modalShell != null )
					{
						modalShell.forceActive();
					}
					else
					{
						shell.forceActive();
					}
				}

				@Override
				public void shellIconified( ShellEvent event )
				{
					if( disposedOrDisposing )
					{
						return;
					}

					// The browser is told about the minimise even when the tray is not involved.
					ZonaBrowser.getInstance().setMinimized( true );

					if( systemTraySWT != null )
					{
						if( COConfigurationManager.getBooleanParameter( "Enable System Tray" ) && COConfigurationManager.getBooleanParameter( "Minimize To Tray" ))
						{
							minimizeToTray( event );
						}
					}
				}

				@Override
				public void shellDeiconified( ShellEvent e )
				{
					ZonaBrowser.getInstance().setMinimized( false );

					// On macOS with a password enabled, restoring from the dock hides the shell
					// again.
					if( Constants.isOSX )
					{
						if( COConfigurationManager.getBooleanParameter( "Password enabled" ))
						{
							shell.setVisible( false );
						}
					}
				}
			});

			// A display filter sees key events for every shell, so events whose focus control
			// belongs to another shell are ignored.
			display.addFilter( SWT.KeyDown, new Listener()
			{
				@Override
				public void handleEvent( Event event )
				{
					Control focusControl = display.getFocusControl();
					if( focusControl != null && focusControl.getShell() != shell )
					{
						return;
					}
					// With MOD1 held, letters arrive as control codes 1 to 26. Adding 96 maps them
					// back; for example, Ctrl+L arrives as 12, and 12 + 96 = 108, which is 'l'.
					int key = event.character;
					// map control characters back to the lower case letter
					if( ( event.stateMask & SWT.MOD1 ) != 0 && event.character <= 26 && event.character > 0 )
					{
						key += 96;
					}

					// MOD1+L opens the URL popup and consumes the key. Before a core is attached,
					// as in the delayed path, nothing happens and the key passes on.
					if( key == 'l' && ( event.stateMask & SWT.MOD1 ) != 0 )
					{
							if( core == null )
							{
								return;
							}

							GlobalManager gm = core.getGlobalManager();
							if( gm != null )
							{
								OpenTorrentWindow.invokeURLPopup( shell, gm );
								event.doit = false;
							}
					}
				}
			});

			// Each increaseProgress call advances the splash one step, and the prints report the
			// elapsed milliseconds of each phase.
			increaseProgress( uiInitializer, "v3.splash.initSkin" );
			System.out.println( "pre skin widgets init took " + ( SystemTime.getCurrentTime() - startTime ) + "ms" );

			startTime = SystemTime.getCurrentTime();
			if( core != null )
			{

			}
			increaseProgress( uiInitializer, "v3.splash.initSkin" );
			System.out.println( "skin widgets (1/2) init took " + ( SystemTime.getCurrentTime() - startTime ) + "ms" );

			startTime = SystemTime.getCurrentTime();
			increaseProgress( uiInitializer, "v3.splash.initSkin" );
			System.out.println( "skin widgets (2/2) init took " + ( SystemTime.getCurrentTime() - startTime ) + "ms" );

			startTime = SystemTime.getCurrentTime();
			System.out.println( "pre SWTInstance init took " + ( SystemTime.getCurrentTime() - startTime ) + "ms" );

			increaseProgress( uiInitializer, "v3.splash.hookPluginUI" );

			startTime = SystemTime.getCurrentTime();

			System.out.println( "Init Core Columns took " + ( SystemTime.getCurrentTime() - startTime ) + "ms" );

			increaseProgress( uiInitializer, "v3.splash.hookPluginUI" );
			startTime = SystemTime.getCurrentTime();

			System.out.println( "SWTInstance init took " + ( SystemTime.getCurrentTime() - startTime ) + "ms" );
			increaseProgress( uiInitializer, "splash.initializeGui" );

			startTime = SystemTime.getCurrentTime();
		}
		catch( Throwable t )
		{
			Debug.out( t );
		}
		finally
		{
			String sRenderPluginBar = "pluginbar.visible";

			// Registers a true default for "pluginbar.visible" only when no default exists yet.
			boolean bValueNew = false == ConfigurationDefaults.getInstance().doesParameterDefaultExist( sRenderPluginBar );
			if( bValueNew )
			{
				COConfigurationManager.setBooleanDefault( sRenderPluginBar, true );
			}

			// Lays out the shell and all its descendants, forcing cached sizes to be recomputed.
			shell.layout( true, true );

			System.out.println( "shell.layout took " + ( SystemTime.getCurrentTime() - startTime ) + "ms" );

			startTime = SystemTime.getCurrentTime();
			increaseProgress( uiInitializer, "splash.initializeGui" );

			System.out.println( "shell.open took " + ( SystemTime.getCurrentTime() - startTime ) + "ms" );

			startTime = SystemTime.getCurrentTime();
			// In the delayed path dms_Startup is still null here, so the background thread exits
			// at once.
			processStartupDMS();
			org.lanlelin.azureus2.core3.logging.Logger.logDebug( this.getClass(), "processStartupDMS took " + ( SystemTime.getCurrentTime() - startTime ) + "ms" );

			startTime = SystemTime.getCurrentTime();

			// Plugin setup happens here only when the core was available when the window was
			// created.
			if( core != null )
			{
				postPluginSetup( core );
			}
			org.lanlelin.azureus2.core3.logging.Logger.logDebug( this.getClass(), "zonaactivities init took " + ( SystemTime.getCurrentTime() - startTime ) + "ms" );

			startTime = SystemTime.getCurrentTime();
		}
	}

	/**
	 * @param task String ID that we want to report to the viewer
	 * @param uiInitializer
	 */
	private void increaseProgress( IUIIntializer uiInitializer, String task )
	{
		if( uiInitializer == null )
		{
			return;
		}

		uiInitializer.increaseProgress();

		if( task != null )
		{
			uiInitializer.reportCurrentTask( MessageText.getString( task ));
		}

	}

	/**
	 * @return true, if close was successful
	 */
	public boolean dispose( final boolean for_restart, boolean close_already_in_progress )
	{
		if( disposedOrDisposing )
		{
			return( true );
		}

		return Utils.execSWTThreadWithBool( "v3.MainWindow.dispose",
			new AERunnableBoolean()
			{
				@Override
				public boolean runSupport()
				{
					return( _dispose( for_restart, close_already_in_progress ));
				}
			});
	}

	/**
	 * @return true, if close was successful
	 */
	public boolean _dispose( final boolean for_restart, final boolean close_already_in_progress )
	{
		if( disposedOrDisposing )
		{
			return( true );
		}

		isReady = false;
		disposedOrDisposing = true;

		// UIExitUtilsSWT.canClose may refuse the close for the global manager, cancelling the
		// shutdown.
		if( core != null && !UIExitUtilsSWT.canClose( core.getGlobalManager(), for_restart ))
		{
			disposedOrDisposing = false;
			return false;
		}
		if( ReportListener.isUploading() )
		{
			MessageBoxShell ms = new MessageBoxShell( SWT.YES | SWT.NO | SWT.ICON_WARNING, "MainWindow.dialog.exitconfirmation.uploading", (String[])null );
			ms.open( null );
			// Only YES continues; NO, or closing the dialog any other way, cancels the exit.
			boolean ok = ( ms.waitUntilClosed() == SWT.YES );
			if( !ok )
			{
				disposedOrDisposing = false;
				return false;
			}
		}

		PlatformManager mng = PlatformManagerFactory.getPlatformManager();
		if( mng.hasCapability( PlatformManagerCapabilities.CreateMutex ))
		{
			// Created only when the platform manager reports the CreateMutex capability.
			mng.createMutex( "ZONA_QUIT_MUTEX" );
		}

		notifyMainWindowListener( IMainWindowListener.MainWindowEvent.ON_BEFORE_DESTROY );

		// Hides the shell before shutdown; minimizeToTray also stores the window.maximized state.
		uiFunctions.getMainWindow().minimizeToTray();

		UIExitUtilsSWT.uiShutdown();

		if( systemTraySWT != null )
		{
			systemTraySWT.dispose();
		}

		// stopIt runs off the SWT thread. Termination is checked again inside the task because it
		// may have happened before the task runs.
		if( !SWTThread.getInstance().isTerminated() )
		{
			Utils.getOffOfSWTThread( new AERunnable()
			{
				@Override
				public void runSupport()
				{
					if( !SWTThread.getInstance().isTerminated() )
					{
						SWTThread.getInstance().getInitializer().stopIt( for_restart, false );
					}
				}
			});
		}

		return true;
	}

	/**
	 * open_minimised = minimized || (tray && (password || Start Minimized)). For example, with the
	 * tray on, no password, "Start Minimized" on and minimized false, it is true, so the shell is
	 * not opened and is later sent to the tray. Without the tray, a password alone does not start
	 * minimised.
	 */
	private void showMainWindow( boolean minimized )
	{
		boolean isOSX = Constants.isOSX;
		boolean enableSystemTray = COConfigurationManager.getBooleanParameter( "Enable System Tray" );
		boolean passwordEnabled = COConfigurationManager.getBooleanParameter( "Password enabled" );

		boolean open_minimised = minimized || enableSystemTray && ( passwordEnabled || COConfigurationManager.getBooleanParameter( "Start Minimized" ));

		final boolean shell_isVisible = !open_minimised;

		// Prints when the shell is first shown and how many milliseconds that was after
		// Initializer.startTime.
		shell.addListener( SWT.Show, new Listener()
		{
			@Override
			public void handleEvent( Event event )
			{
				System.out.println( "SHOWN AT " + SystemTime.getCurrentTime() + ";" + ( SystemTime.getCurrentTime() - Initializer.startTime ) + "ms" );
			}
		});

		if( shell_isVisible )
		{
			// Listeners are told before the shell opens. The shell is then hidden straight away
			// and made visible again through later calls such as setVisible.
			notifyMainWindowListener( IMainWindowListener.MainWindowEvent.ON_BEFORE_OPEN );
			shell.open();
			shell.setVisible( false );
		}
		else
		{
			// For a minimised start, only on Carbon is the shell shown and then minimised;
			// elsewhere it simply stays hidden.
			if( Utils.isCarbon )
			{
				// open minimized.

				shell.setVisible( true );
				shell.setMinimized( true );
			}
		}

		if( delayedCore )
		{
			try
			{
				// Pumps events until five seconds have passed, the queue is empty (readAndDispatch
				// returns false) or the display is disposed.
				long waitUntil = SystemTime.getOffsetTime( 5 * 1000 );
				while( SystemTime.getCurrentTime() < waitUntil )
				{
					if( display.isDisposed() )
					{
						break;
					}
					if( !display.readAndDispatch() )
					{
						break;
					}
				}
			}
			catch( Exception e )
			{
				Debug.out( e );
			}

			org.lanlelin.azureus2.core3.logging.Logger.logDebug( this.getClass(), "DONE DISPATCH AT " + SystemTime.getCurrentTime() + ";" + ( SystemTime.getCurrentTime() - Initializer.startTime ) + "ms" );

			// A disposed display skips tray setup, initialisation-complete and readiness.
			if( display.isDisposed() )
			{
				return;
			}

		}

		if( enableSystemTray )
		{
			try
			{
				// A failure is logged and systemTraySWT stays null, so tray behaviour stays off.
				systemTraySWT = new SystemTraySWT();
			}
			catch( Throwable t )
			{
				t.printStackTrace();
				org.lanlelin.azureus2.core3.logging.Logger.log( new LogEvent( LOGID, LogEvent.LT_ERROR, "Upgrade to SWT3.0M8 or later for system tray support." ));
			}

			// A minimised start hides the shell to the tray.
			if( open_minimised )
			{
				minimizeToTray( null );
			}
			else if( passwordEnabled )
			{
				minimizeToTray( null );
				setVisible( true );
			}
		}

		if( uiInitializer != null )
		{
			uiInitializer.initializationComplete();
		}

		int speedTest = 0;

		// The speed-test decision applies only outside the AZ2 UI and before "SpeedTest Completed"
		// is set. A new install selects it. Otherwise, with the feature flag on, it is selected
		// when the automatic upload limit is 18 KB/s or less (for example 15), or when a manual
		// limit of 0 has no seeding-only limit.
		if( !Utils.isAZ2UI() && !COConfigurationManager.getBooleanParameter( "SpeedTest Completed" ))
		{
			if( ConfigurationChecker.isNewInstall())
			{
				speedTest = 1;
			}
			else if( FeatureAvailability.triggerSpeedTestV1())
			{
				long upload = COConfigurationManager.getLongParameter( "Max Upload Speed KBs" );
				if( COConfigurationManager.getBooleanParameter( "Auto Upload Speed Enabled" ))
				{
					if( upload <= 18 )
					{
						speedTest = 1;
					}
				}
				else
				{
					boolean has_seed_upload = COConfigurationManager.getBooleanParameter( "enable.seedingonly.upload.rate" );

					// user has manually set a 0 upload limit and no seeding-only limit
					if( upload == 0 && !has_seed_upload )
					{
						speedTest = 1;
					}
				}
			}
		}

		// Fires here only when the core was present at construction; the delayed path fires it in
		// _init.
		if( core != null )
		{
			core.triggerLifeCycleComponentCreated( uiFunctions );
		}

		org.lanlelin.azureus2.core3.logging.Logger.logDebug( this.getClass(), "READY AT " + SystemTime.getCurrentTime() + ";" + ( SystemTime.getCurrentTime() - Initializer.startTime ) + "ms" );

		// Set last, so setVisible takes effect only after start-up is fully complete.
		isReady = true;
	}

	/**
	 * Returns null when the tray is disabled or could not be created.
	 */
	public static SystemTraySWT getSystemTrayItem()
	{
		return( systemTraySWT );
	}

	/**
	 * [MAIN-THREAD-FUNC]
	 * @param visible
	 */
	public void setVisible( boolean visible )
	{
		setVisible( visible, true );
	}

	/**
	 * [MAIN-THREAD-FUNC]
	 * @param visible
	 */
	public void setVisible( final boolean visible, final boolean untilp )
	{
		// Listeners hear of an open only when a ready window is shown; a hide, or a call made before the
		// window is ready, opens nothing.
		if( visible && isReady )
		{
			notifyMainWindowListener( IMainWindowListener.MainWindowEvent.ON_BEFORE_OPEN );
		}
		Utils.execSWTThread( new AERunnable()
		{
			@Override
			public void runSupport()
			{
				// Counts as previously visible only when the shell is visible and not minimised.
				boolean wasVisible = shell.getVisible();
				if( !shell.getVisible() || shell.getMinimized() )
				{
					wasVisible = false;
				}

				// Requests made before readiness are dropped on the SWT thread, even though the
				// open notice above ran on the caller's thread.
				if( !isReady )
				{
					return;
				}

				boolean password_on_top = false;
				ArrayList shellList = null;
				if( password_on_top )
				{
					shellList = new ArrayList();
					try
					{
						shell.setMinimized( true );
						Shell[] shells = shell.getDisplay().getShells();
						for( int i = 0; i < shells.length; i++ )
						{
							if( shells[i].isVisible())
							{
								shellList.add( shells[i] );
								shells[i].setVisible( false );
							}
						}
					}
					catch( Exception e )
					{
					}
				}

				if( visible )
				{
					// When showing, a minimised shell is restored, and it is re-maximised only if
					// it was not already visible and the saved state says maximised.
					if( shell.getMinimized() )
					{
						shell.setMinimized( false );
					}
					if( !wasVisible && COConfigurationManager.getBooleanParameter( "window.maximized" ))
					{
						shell.setMaximized( true );
					}
				}
				else
				{
					// Hiding records whether the shell was maximised so that the next show can
					// restore it.
					COConfigurationManager.setParameter( "window.maximized", shell.getMaximized() );
				}

				shell.setVisible( visible );

				if( visible )
				{
					shell.forceActive();

					if( password_on_top )
					{
						try
						{
							Shell[] shells = shell.getDisplay().getShells();
							for( int i = 0; i < shells.length; i++ )
							{
								if( shells[i] != shell )
								{
									if( shellList.contains( shells[i] ))
									{
										shells[i].setVisible( visible );
									}
									shells[i].setFocus();
								}
							}
						}
						catch( Exception e )
						{
						}
					}
				}
			}
		});
	}

	@Override
	public void minimizeToTray()
	{
		minimizeToTray( null );
	}

	/**
	 * Used for close or iconify events and for direct calls with null. It cancels the event, notes
	 * the minimise, shows the tray tooltip once (remembered in configuration), saves the maximised
	 * state and hides the shell.
	 */
	private void minimizeToTray( ShellEvent e )
	{
		if( e != null )
		{
			e.doit = false;
		}

		ZonaBrowser.getInstance().setMinimized( true );

		if( systemTraySWT != null && !COConfigurationManager.getBooleanParameter( "Minimize tooltip was shown" ))
		{
			systemTraySWT.showToolTip( shell, MessageText.getString( "MainWindow.tray.tooltip.message" ));
			COConfigurationManager.setParameter( "Minimize tooltip was shown", true );
		}

		COConfigurationManager.setParameter( "window.maximized", shell.getMaximized() );
		shell.setVisible( false );
	}

	/**
	 * Defaults to no download root and saveOnStop = true.
	 */
	public static void playVideo( String url, String externalIDMessage, String playName, boolean alreadyCompleted )
	{
		playVideo( url, null, externalIDMessage, playName, alreadyCompleted, true );
	}

	/**
	 * Defaults to no download root.
	 */
	public static void playVideo( String url, String externalIDMessage, String playName, boolean alreadyCompleted, boolean saveOnStop )
	{
		playVideo( url, null, externalIDMessage, playName, alreadyCompleted, saveOnStop );
	}

	/**
	 * Defaults to saveOnStop = true.
	 */
	public static void playVideo( String url, File downloadRoot, String externalIDMessage, String playName, boolean alreadyCompleted )
	{
		playVideo( url, downloadRoot, externalIDMessage, playName, alreadyCompleted, true );
	}

	/**
	 * Creates the player asynchronously. When playerCreated runs, it sets the original language
	 * from the cached search entity if one exists, opens the file under downloadRoot and marks the
	 * download complete. A language failure is handled on its own so that the file still opens,
	 * and other errors are only printed.
	 */
	public static void playVideo( final String url, final File downloadRoot, final String externalIDMessage, final String playName, final boolean alreadyCompleted, final boolean saveOnStop )
	{
		logger.debug( "Video starting procedure log: MainWindow::playVideo(url=" + url + ", id=" + externalIDMessage + ", name=" + playName + ", torrent=" + alreadyCompleted + ")" );
		try
		{
			ZonaBrowser.getInstance().getVideoPlayer().createPlayer( url, externalIDMessage, alreadyCompleted, saveOnStop, new VideoPlayer.IPlayerListener()
			{
				@Override
				public void playerCreated( VideoPlayer player )
				{
					try
					{
						ZonaEntitySearchResult entity = ZonaBrowser.getInstance().getEntity( externalIDMessage );
						if( entity != null )
						{
							try
							{
								player.setOriginalLanguage( entity.getLanguages() );
							}
							catch( Throwable t )
							{
								ExceptionHelper.handleThrowable( t );
							}
						}

						player.openVideoFile( downloadRoot );

						player.setDownloadComplete( true );
					}
					catch( Exception e )
					{
						e.printStackTrace();
					}
				}

				@Override
				public void playerDestroyed()
				{
				}
			});
		}

		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * "_blank", in any letter case, opens the URL externally. The target must be non-null, because
	 * the "tab-" prefix check dereferences it.
	 */
	public void showURL( String url, String target )
	{
		if( "_blank".equalsIgnoreCase( target ))
		{
			Utils.launch( url );
		}
		else
			if( target.startsWith( "tab-" ))
			{
				String id = target.substring( "tab-".length() );
			}
	}

	public boolean isReady()
	{
		return( isReady );
	}

	// AEDiagnosticsEvidenceGenerator
	@Override
	public void generate( IndentWriter writer )
	{
		writer.println( "SWT UI" );

		try
		{
			writer.indent();
		}

		finally
		{
			writer.exdent();
		}
	}

	/**
	 * Refreshes the localised texts of the shell's controls and, if present, the tray.
	 */
	protected void setSelectedLanguageItem()
	{
		Messages.updateLanguageForControl( shell );
		if( systemTraySWT != null )
		{
			systemTraySWT.updateLanguage();
		}
	}

	public void updateUI()
	{
	}

	public String getUpdateUIName()
	{
		return "MainWindow";
	}

	@Override
	public void addMainWindowListener( IMainWindowListener l )
	{
		// Adding a listener that is already registered has no effect.
		mainWindowListeners.add( l );
	}

	@Override
	public void removeMainWindowListener( IMainWindowListener l )
	{
		mainWindowListeners.remove( l );
	}

	/**
	 * Notifies listeners synchronously in insertion order on the caller's thread. A listener must
	 * not add or remove listeners from onEvent, because the set's iterator would then fail.
	 */
	private void notifyMainWindowListener( IMainWindowListener.MainWindowEvent event )
	{
		for( IMainWindowListener l : mainWindowListeners )
		{
			l.onEvent( event, this );
		}
	}
}
