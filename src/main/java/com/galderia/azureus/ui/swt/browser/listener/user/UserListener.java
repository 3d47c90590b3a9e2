/*
 * Handles user-account messages from the embedded browser by sending HTTP GET requests to the sync
 * server, whose JSON replies carry a "data" or "error" field, and pushes results back through
 * BrowserFunctionInvoker. The stored username and encrypted password decide which sync manager
 * runs. With both present, startSyncManager uses the account-based SyncManager with this class as
 * its config; otherwise it falls back to the file-based manager on the default profile. Login,
 * registration, logout and confirmation checks all end by restarting sync, and credential reads
 * and writes share userInfoLock.
 */
package com.galderia.azureus.ui.swt.browser.listener.user;

import com.galderia.azureus.core.AzureusCore;
import com.galderia.azureus.core.AzureusCoreFactory;
import com.galderia.azureus.core.AzureusCoreLifecycleAdapter;
import com.galderia.azureus.core.messenger.browser.BrowserMessage;
import com.galderia.azureus.core.messenger.browser.listeners.AbstractBrowserMessageListener;
import com.galderia.azureus.ui.html.zona.ZonaBrowser;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.lanlelin.azureus2.core3.config.COConfigurationManager;
import org.lanlelin.azureus2.core3.util.FileUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.normevel.core.download.FileDownload;
import ru.normevel.core.utils.JSON;
import ru.normevel.core.utils.PairValue;
import ru.normevel.core.utils.StringHelper;
import ru.normevel.core.utils.Utils;
import ru.normevel.security.CipherHelper;
import ru.quasatec.platform.PlatformManagerFactory;
import ru.quasatec.sync.manager.ISyncManager;
import ru.quasatec.sync.manager.ISyncManagerConfig;
import ru.quasatec.sync.manager.ISyncManagerListener;
import ru.quasatec.sync.manager.SyncManager;
import ru.quasatec.sync.manager.SyncManagerFileBased;
import ru.quasatec.sync.manager.SyncManagerProvider;
import ru.quasatec.sync.manager.SyncVariableRegister;
import ru.quasatec.sync.manager.SyncableVariable;
import ru.quasatec.sync.manager.VarSyncMethodType;
import ru.quasatec.utils.BrowserFunctionInvoker;
import ru.quasatec.variables.Variable;

public class UserListener extends AbstractBrowserMessageListener implements ZonaBrowser.IJavaScriptInitializeListener, ISyncManagerConfig {

    /**
     * Receives the error code of a failed login, letting each caller decide how to report it.
     */
    private static interface ICallback<T> {
        void onCallback(T param);
    }

    private static final String CONFIRMED = "confirmed";

    private static final Logger LOGGER = LoggerFactory.getLogger(UserListener.class);
    private static final String ZONA_USER_PASSWORD = "ZONA_USER_PASSWORD";
    private static final String ZONA_USER_NAME = "ZONA_USER_NAME";
    private static final String USERNAME_TAKEN = "usernameTaken";
    private static final String EMPTY_JSON = "{}";
    /**
     * These three values, 10 attempts and two 5000 ms delays, go together to
     * Utils.runWithAttemptInThread for the start-up push and the user info refresh.
     */
    private static final int ATTEMPT_COUNT = 10;
    private static final int ATTEMPT_DELAY = 5 * 1000;
    private static final int ATTEMPT_DELAY_DT = 5 * 1000;
    /**
     * Used only by startConfirmChecking: 60 attempts with a 10000 ms delay, passed with 0 as the
     * third timing value.
     */
    private static final int CHECK_CONFIRM_ATTEMPT_COUNT = 60;
    private static final int CHECK_CONFIRM_DELAY = 10 * 1000;
    private static final String DATA = "data";
    private static final String ERROR = "error";
    private static final String AVA = "ava";

    public static final String LISTENER_ID = "user";

    private static final String OPERATION_UPDATE_INFO = "updateInfo";
    private static final String OPERATION_LOGIN = "login";
    private static final String OPERATION_LOGOUT = "logout";
    private static final String OPERATION_CHANGE_PASSWORD = "changePassword";
    private static final String OPERATION_REMIND = "remind";
    private static final String OPERATION_REGISTER = "register";
    private static final String OPERATION_RESEND = "resend";
    private static final String OPERATION_SYNC_USE_MERGE = "useMerge";
    private static final String OPERATION_SYNC_USE_REMOTE = "useRemote";
    private static final String ERROR_BAD_PASSWORD = "badPassword";

    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";
    private static final String NICKNAME = "nickname";

    /**
     * Guards the pair of configuration parameters so a reader never sees a name from one write
     * with a password from another.
     */
    private final Object userInfoLock = new Object();
    /**
     * Started once in the constructor on the default profile and made current again whenever no
     * user is logged in.
     */
    private final SyncManagerFileBased syncManagerFileBased;
    /**
     * Shared by every sync run so the page's useMerge and useRemote answers reach the choice the
     * running manager handed over.
     */
    private SyncMethodSelector syncMethodSelector = new SyncMethodSelector();

    public UserListener() {
        super(LISTENER_ID);

        // The file-based manager starts before any login, and runs an initial sync at once if its
        // profile is not initialized yet.
        syncManagerFileBased = new SyncManagerFileBased();
        syncManagerFileBased.start(DefaultSyncManagerConfig.INSTANCE);
        if (!syncManagerFileBased.isInitialized()) {
            syncManagerFileBased.runSync(true, false, false, null);
        }

        // On core stop, whichever manager is current at that moment is shut down; a failure is
        // only logged.
        AzureusCoreFactory.getSingleton().addLifecycleListener(new AzureusCoreLifecycleAdapter() {
            @Override
            public void stopped(AzureusCore core) {
                try {
                    SyncManagerProvider
                        .getInstance()
                        .getCurrentSyncManager()
                        .shutdown();
                } catch (Exception e) {
                    LOGGER.error("Can't shutdown SyncManager", e);
                }
            }
        });

        SyncVariableRegister.getInstance().setSyncManagerListener(new ISyncManagerListener() {

            @Override
            public void onSyncDone(List<String> changedVars) {

                // Collects the change scope of each changed variable known to the register,
                // skipping names without one. Preferences are resent only when some scope is
                // CHANGES_UI, while the done signal is sent every time.
                Set<SyncableVariable.ChangeScopeType> changeScopeTypes = new HashSet<>();
                for (String s : changedVars) {
                    SyncableVariable variable = SyncVariableRegister.getInstance().getVariable(s);
                    if (variable != null) {
                        changeScopeTypes.add(variable.getChangeScope());
                    }
                }
                if (changeScopeTypes.contains(SyncableVariable.ChangeScopeType.CHANGES_UI)) {
                    BrowserFunctionInvoker.setUserPreferences();
                }

                BrowserFunctionInvoker.setUserSyncDone();
            }

            @Override
            public void onSyncStart(boolean isInit, boolean async) {
                // Only asynchronous runs tell the page that a sync started.
                if (async) {
                    BrowserFunctionInvoker.setUserSyncStart();
                }
            }
        });
    }

    @Override
    public void handleMessage(BrowserMessage message) {
        String operationId = message.getOperationId();
        Map<?, ?> input = message.getDecodedMap();
        // Any exception from an operation, including the RuntimeExceptions from the response
        // parsers, is shown by its localized message; unknown operation ids do nothing.
        try {

            if (OPERATION_UPDATE_INFO.equals(operationId)) {
                updateInfo(input);
            } else if (OPERATION_LOGIN.equals(operationId)) {
                String name = Utils.getString(input, USERNAME);
                String password = Utils.getString(input, PASSWORD);
                // Credentials are stored and sync restarted only after the server accepted them; a
                // rejected login reports its code through DEFAULT_ERR_CALLBACK and leaves the
                // stored credentials unchanged.
                if (login(name, password, DEFAULT_ERR_CALLBACK)) {
                    setUserNameAndPassword(name, password);
                    startSyncManager(false);
                }
            } else if (OPERATION_LOGOUT.equals(operationId)) {

                logout();
            } else if (OPERATION_CHANGE_PASSWORD.equals(operationId)) {

                changePassword(input);
            } else if (OPERATION_REMIND.equals(operationId)) {

                remind(input);
            } else if (OPERATION_REGISTER.equals(operationId)) {

                register(input);
            } else if (OPERATION_RESEND.equals(operationId)) {

                resend(input);
            } else if (OPERATION_SYNC_USE_MERGE.equals(operationId)) {
                // Both answers go to the selector, which runs the choice held from the manager's
                // last select call.
                syncMethodSelector.onSelect(VarSyncMethodType.MERGE);

            } else if (OPERATION_SYNC_USE_REMOTE.equals(operationId)) {
                syncMethodSelector.onSelect(VarSyncMethodType.REPLACE_LOCAL);
            }
        } catch (Exception e) {
            BrowserFunctionInvoker.showError(e.getLocalizedMessage());
        }
    }

    private void resend(Map<?, ?> input) throws IOException {

        String username = Utils.getString(input, USERNAME);

        // Asks the server to resend the confirmation for the given name; an error field is shown
        // as an error, otherwise the data field goes back to the page as text.
        String params = String.format("username=%s", URLEncoder.encode(username, "UTF-8"));
        String host = Variable.SYNC_SERVER_HOST.getValue();
        String output = FileDownload.downloadUrl(host + "/user/reSendConfirm?" + params, Utils.UTF_8_CHARSET);

        String error = getErrorCode(output);

        if (StringHelper.isNotEmpty(error)) {
            BrowserFunctionInvoker.showError(error);
        } else {
            // String.valueOf turns a missing data field into the text "null".
            BrowserFunctionInvoker.setUserResponse(String.valueOf(getResponseData(output)));
        }
    }

    private void register(Map<?, ?> input) throws IOException {

        String username = Utils.getString(input, USERNAME);
        String password = Utils.getString(input, PASSWORD);

        String params = String.format("username=%s&password=%s", URLEncoder.encode(username, "UTF-8"), URLEncoder.encode(password, "UTF-8"));
        String host = Variable.SYNC_SERVER_HOST.getValue();
        String output = FileDownload.downloadUrl(host + "/user/registration?" + params, Utils.UTF_8_CHARSET);

        String error = getErrorCode(output);

        // A taken username goes back as an ordinary response the page can handle, while any other
        // error code is shown as an error.
        if (StringHelper.isNotEmpty(error)) {
            if (USERNAME_TAKEN.equals(error)) {
                BrowserFunctionInvoker.setUserResponse(String.valueOf(error));
            } else {
                BrowserFunctionInvoker.showError(error);
            }
        } else {

            Map<String, Object> data = (Map<String, Object>) getResponseData(output);

            addDomainToAva(data);

            BrowserFunctionInvoker.setUserInfo(JSON.toString(data));

            // Credentials are stored even for an unconfirmed account; sync then starts only when
            // startConfirmChecking sees the confirmation, with init set to true.
            setUserNameAndPassword(username, password);

            if (!Utils.getBool(data, CONFIRMED)) {
                startConfirmChecking(username);
            } else {
                startSyncManager(false);
            }
        }
    }

    private void remind(Map<?, ?> input) throws IOException {

        String username = Utils.getString(input, USERNAME);

        String params = String.format("username=%s", URLEncoder.encode(username, "UTF-8"));
        String host = Variable.SYNC_SERVER_HOST.getValue();
        // Same request and reply handling as resend, against the password reminder path.
        String output = FileDownload.downloadUrl(host + "/user/remindPassword?" + params, Utils.UTF_8_CHARSET);

        String error = getErrorCode(output);

        if (StringHelper.isNotEmpty(error)) {
            BrowserFunctionInvoker.showError(error);
        } else {
            BrowserFunctionInvoker.setUserResponse(String.valueOf(getResponseData(output)));
        }
    }

    private void changePassword(Map<?, ?> input) throws IOException {

        String oldPassword = Utils.getString(input, "oldPassword");
        String newPassword = Utils.getString(input, "newPassword");

        // The username comes from the stored credentials, not from the input, so a stored user is
        // required here.
        PairValue<String, String> userPass = getUserNameAndPassword();
        String params = String.format("username=%s&oldPassword=%s&newPassword=%s", URLEncoder.encode(userPass.getFirstValue(), "UTF-8"),
                                      URLEncoder.encode(oldPassword, "UTF-8"), URLEncoder.encode(newPassword, "UTF-8"));
        String host = Variable.SYNC_SERVER_HOST.getValue();
        String output = FileDownload.downloadUrl(host + "/user/setPassword?" + params, Utils.UTF_8_CHARSET);

        // Success is judged by a data field being present; only then is the new password stored,
        // otherwise the error code, which may be null, is sent as the response.
        Object data = getResponseData(output);

        if (data != null) {
            setUserNameAndPassword(userPass.getFirstValue(), newPassword);

            BrowserFunctionInvoker.setUserResponse(String.valueOf(data));
        } else {
            BrowserFunctionInvoker.setUserResponse(getErrorCode(output));
        }
    }

    private void logout() {

        // Logout keeps the username and clears only the password, so getUsername returns null
        // afterwards and startSyncManager switches to the file-based manager; the page still
        // receives the name alone.
        PairValue<String, String> curUserNameAndPassword = getUserNameAndPassword();

        setUserNameAndPassword(curUserNameAndPassword.getFirstValue(), null);

        BrowserFunctionInvoker.setUserInfo(JSON.toString(Collections.singletonMap(USERNAME, curUserNameAndPassword.getFirstValue())));

        startSyncManager(false);

    }

    /**
     * Turns the avatar file name into a full address on the sync host, e.g. host h and ava 7.png
     * become h/ava/7.png; a missing ava is left unchanged.
     */
    private void addDomainToAva(Map<String, Object> data) {
        Object value = data.get(AVA);
        if (value != null) {
            value = Variable.SYNC_SERVER_HOST.getValue() + '/' + AVA + '/' + value;
            data.put(AVA, value);
        }
    }

    /**
     * Returns true when the reply holds a data map, after pushing that map to the page as user
     * info; the caller then decides whether to store credentials. An unconfirmed account still
     * counts as logged in here, with confirmation polling started alongside.
     */
    private boolean login(String name, String password, ICallback<String> errorCallback) throws IOException {
        String params = String.format("username=%s&password=%s", URLEncoder.encode(name, "UTF-8"), URLEncoder.encode(password, "UTF-8"));
        String host = Variable.SYNC_SERVER_HOST.getValue();
        String output = FileDownload.downloadUrl(host + "/user/checkPassword?" + params, Utils.UTF_8_CHARSET);
        // A reply without a data field yields null, which is what routes to the error callback.
        Map<String, Object> data = (Map<String, Object>) getResponseData(output);

        if (data == null) {
            errorCallback.onCallback(getErrorCode(output));
            return false;
        }

        addDomainToAva(data);

        BrowserFunctionInvoker.setUserInfo(JSON.toString(data));

        if (!Utils.getBool(data, CONFIRMED)) {
            startConfirmChecking(name);
        }
        return true;
    }

    /**
     * Nickname and avatar are each sent only when given and non-empty; a SUCCESS answer to either
     * is enough to refresh the user info.
     */
    private void updateInfo(Map<?, ?> input) throws UnsupportedEncodingException, IOException {
        PairValue<String, String> userNameAndPassword = getUserNameAndPassword();

        String nickname = Utils.getString(input, NICKNAME, null);

        boolean isSuccess = false;

        if (StringHelper.isNotEmpty(nickname)) {
            String output = FileDownload.downloadUrl(
                Variable.SYNC_SERVER_HOST.getValue()
                    + String.format(
                            "/user/setNickName?username=%s&nickname=%s",
                            URLEncoder.encode(userNameAndPassword.getFirstValue(), "UTF-8"),
                            URLEncoder.encode(nickname, "UTF-8")
                    ), Utils.UTF_8_CHARSET);
            isSuccess = isSuccess || isResponseSuccess(output);
        }

        String ava = Utils.getString(input, AVA, null);

        if (StringHelper.isNotEmpty(ava)) {
            String output = FileDownload.downloadUrl(
                Variable.SYNC_SERVER_HOST.getValue()
                    + String.format(
                            "/user/ava/setFromDefault?username=%s&filename=%s",
                            URLEncoder.encode(userNameAndPassword.getFirstValue(), "UTF-8"),
                            URLEncoder.encode(ava, "UTF-8")
                    ), Utils.UTF_8_CHARSET);
            // Because of the short-circuit, once the nickname call succeeded the avatar reply is
            // not parsed, so it cannot raise a parse error.
            isSuccess = isSuccess || isResponseSuccess(output);
        }

        if (isSuccess) {
            setUserInfo();
        }
    }

    @Override
    public void onJavaScriptInitialized() {
        // Runs in a background thread through the attempt runner; setUserInfo there schedules its
        // own attempt run in turn.
        Utils.runWithAttemptInThread(new Utils.AttemptRunnableAdapter() {
            @Override
            public boolean run() {

                setAvatarList();
                setUserInfo();

                return true;
            }
        }, ATTEMPT_COUNT, ATTEMPT_DELAY, ATTEMPT_DELAY_DT);
    }

    /**
     * Chooses what the page shows from the stored credentials: no username gives "{}", a username
     * with an empty or undecryptable password gives the name alone, and a full pair is checked
     * again through login.
     */
    private void setUserInfo() {
        Utils.runWithAttemptInThread(new Utils.AttemptRunnableAdapter() {
            @Override
            public boolean run() {
                try {
                    PairValue<String, String> userNameAndPassword = getUserNameAndPassword();

                    if (userNameAndPassword == null) {
                        BrowserFunctionInvoker.setUserInfo(EMPTY_JSON);
                    } else if (StringHelper.isEmpty(userNameAndPassword.getSecondValue())) {

                        BrowserFunctionInvoker.setUserInfo(JSON.toString(Collections.singletonMap(USERNAME, userNameAndPassword.getFirstValue())));

                    } else {

                        login(userNameAndPassword.getFirstValue(), userNameAndPassword.getSecondValue(), new ICallback<String>() {

                            @Override
                            public void onCallback(String errorCode) {

                                // A bad password clears the stored password, so the next
                                // getUsername returns null; other error codes are only reported.
                                if (ERROR_BAD_PASSWORD.equals(errorCode)) {
                                    setUserNameAndPassword(userNameAndPassword.getFirstValue(), null);
                                    BrowserFunctionInvoker
                                        .setUserInfo(JSON.toString(Collections.singletonMap(USERNAME, userNameAndPassword.getFirstValue())));
                                } else {
                                    BrowserFunctionInvoker.setUserResponse(errorCode);
                                }

                            }
                        });

                    }

                    return true;

                } catch (Exception e) {
                    // Wrapping keeps checked exceptions out of run's signature and hands them to
                    // the attempt runner.
                    throw new RuntimeException(e);
                }
            }
        }, ATTEMPT_COUNT, ATTEMPT_DELAY, ATTEMPT_DELAY_DT);
    }

    /**
     * Fetches the default avatar list, adds a "url" entry holding the base address of those files,
     * and sends the map to the page; an IOException becomes a RuntimeException.
     */
    private void setAvatarList() {
        try {
            String avaHost = Variable.SYNC_SERVER_HOST.getValue();
            Map<String, Object> ava = (Map<String, Object>) JSON.parse(FileDownload.downloadUrl(avaHost + "/user/ava/default/list",
                                                                                                Utils.UTF_8_CHARSET));
            ava.put("url", avaHost + "/ava/default/");
            BrowserFunctionInvoker.setUserAvaList(JSON.toString(ava));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null when no username is stored. A non-empty password is decrypted and becomes null
     * if decryption fails, so callers must treat a null or empty second value as logged out.
     */
    public PairValue<String, String> getUserNameAndPassword() {
        synchronized (userInfoLock) {
            String username = COConfigurationManager.getStringParameter(ZONA_USER_NAME, null);

            if (username == null) {
                return null;
            }

            String password = COConfigurationManager.getStringParameter(ZONA_USER_PASSWORD, null);

            if (StringHelper.isNotEmpty(password)) {
                try {
                    password = CipherHelper.decrypt(password);
                } catch (Exception e) {
                    e.printStackTrace();
                    password = null;
                }
            }
            return new PairValue<>(username, password);
        }
    }

    private void setUserNameAndPassword(String name, String password) {
        synchronized (userInfoLock) {
            COConfigurationManager.setParameter(ZONA_USER_NAME, name);
            // The password is always written through CipherHelper.encrypt, including the null
            // written on logout.
            COConfigurationManager.setParameter(ZONA_USER_PASSWORD, CipherHelper.encrypt(password));
        }
    }

    /**
     * Success means the data field is exactly the string SUCCESS.
     */
    private boolean isResponseSuccess(String output) {
        try {
            return "SUCCESS".equals(getResponseData(output));
        } catch (Exception e) {
            throw new RuntimeException("Can't parse response (" + e.getMessage() + ")");
        }
    }

    /**
     * A reply that is not a JSON object fails the cast, and that or any parse failure becomes a
     * RuntimeException with the message; a missing data key gives null.
     */
    private Object getResponseData(String output) {
        try {
            return ((Map<?, ?>) JSON.parse(output)).get(DATA);
        } catch (Exception e) {
            throw new RuntimeException("Can't parse response (" + e.getMessage() + ")");
        }
    }

    private String getErrorCode(String output) {
        try {
            Object error = ((Map<?, ?>) JSON.parse(output)).get(ERROR);
            // Any error value is turned into text; null means the reply carried no error.
            return (error == null) ? null : String.valueOf(error);

        } catch (Exception e) {
            throw new RuntimeException("Can't parse response (" + e.getMessage() + ")");
        }
    }

    /**
     * Polls the confirmation state for the given name; returning false asks for another attempt
     * and true ends the polling.
     */
    private void startConfirmChecking(final String username) {

        Utils.runWithAttemptInThread(new Utils.AttemptRunnableAdapter() {
            @Override
            public boolean run() {
                try {

                    String params = String.format("username=%s", URLEncoder.encode(username, "UTF-8"));
                    String host = Variable.SYNC_SERVER_HOST.getValue();
                    String output = FileDownload.downloadUrl(host + "/user/registration/isConfirmed?" + params, Utils.UTF_8_CHARSET);

                    Object data = getResponseData(output);

                    PairValue<String, String> curUserNameAndPassword = getUserNameAndPassword();
                    // Polling stops if a different name is now stored; with no stored credentials
                    // at all it continues.
                    if (curUserNameAndPassword != null && !username.equals(curUserNameAndPassword.getFirstValue())) {
                        // Имя пользователя не совпадает, возможно, авторизовался другой пользователь
                        return true;
                    }

                    // Only a Boolean false means unconfirmed; any other data is taken as the
                    // user's info map, pushed to the page and followed by a sync restart with init
                    // set to true.
                    if ((data instanceof Boolean) && !((Boolean) data)) {
                        return false; // Ещё не подтверждён, повторяем попытку
                    } else {
                        addDomainToAva((Map<String, Object>) data);

                        BrowserFunctionInvoker.setUserHurray(JSON.toString(data));

                        startSyncManager(true);

                        return true;
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }, CHECK_CONFIRM_ATTEMPT_COUNT, CHECK_CONFIRM_DELAY, 0);
    }

    /**
     * Default error handling for a login started from the page: the code goes back as a plain
     * response.
     */
    private static final ICallback<String> DEFAULT_ERR_CALLBACK = new ICallback<String>() {

        @Override
        public void onCallback(String errorCode) {
            BrowserFunctionInvoker.setUserResponse(errorCode);
        }
    };

    /**
     * Stops the current manager before registering the next. A non-empty getUsername, which needs
     * both name and password, selects SyncManager configured by this object; otherwise the
     * file-based manager becomes current. Both run with the shared syncMethodSelector.
     */
    public void startSyncManager(final boolean init) {

        // Остановка текущего SyncManager

        ISyncManager currentSyncManager = SyncManagerProvider.getInstance().getCurrentSyncManager();

        if (currentSyncManager != null) {
            currentSyncManager.shutdown();
        }

        if (StringHelper.isNotEmpty(getUsername())) {

            SyncManager.getInstance().start(this);

            SyncManagerProvider.getInstance().setCurrentSyncManager(SyncManager.getInstance());
            SyncManagerProvider.getInstance().getCurrentSyncManager().runSync(init, true, true, syncMethodSelector);

        } else {

            SyncManagerProvider.getInstance().setCurrentSyncManager(syncManagerFileBased);
            SyncManagerProvider.getInstance().getCurrentSyncManager().runSync(init, true, true, syncMethodSelector);
        }
    }

    /**
     * Returns the stored name only when a non-empty password is stored too; this is the login test
     * used by startSyncManager and getBaseDir.
     */
    @Override
    public String getUsername() {
        PairValue<String, String> userNameAndPassword = getUserNameAndPassword();
        if ((userNameAndPassword == null) || (StringHelper.isEmpty(userNameAndPassword.getSecondValue()))) {

            return null;
        }
        return userNameAndPassword.getFirstValue();
    }

    @Override
    public File getBaseDir() {
        String username = getUsername();
        if (StringHelper.isEmpty(username)) {
            throw new IllegalStateException("Пользователь не аутентифицирован");
        }

        File profilesRoot = FileUtil.getUserFile("profiles");
        // The canonical-path check rejects names that resolve outside the profiles root, e.g. a
        // name of ../other; the directory is created on first use.
        File profilesDirectory = FileUtil.getUserFile("profiles" + File.separator + username);
        if (!isInsideDirectory(profilesRoot, profilesDirectory)) {
            throw new IllegalStateException("Недопустимое имя пользователя");
        }
        if (!profilesDirectory.exists()) {
            profilesDirectory.mkdirs();
        }
        return profilesDirectory;
    }

    /**
     * Compares canonical paths with a trailing separator on the base, so a sibling such as
     * profiles2 does not match profiles and the base itself does not count as inside; a failed
     * canonicalization gives false.
     */
    private static boolean isInsideDirectory(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public String getSyncHost() {
        return Variable.SYNC_SERVER_HOST.getValue();
    }

    @Override
    public String getGuid() {
        // The GUID comes from the platform manager, unlike the fixed "1" of the default config.
        return PlatformManagerFactory.getPlatformManager().getGUID();
    }
}
