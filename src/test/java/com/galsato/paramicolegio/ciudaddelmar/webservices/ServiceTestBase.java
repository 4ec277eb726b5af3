package com.galsato.paramicolegio.ciudaddelmar.webservices;

import static org.junit.Assert.fail;

import android.content.Context;

import com.galsato.paramicolegio.ciudaddelmar.AppHost;
import com.galsato.paramicolegio.ciudaddelmar.UserManager;
import com.galsato.paramicolegio.ciudaddelmar.model.User;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The host with its server, listeners recording the services' callbacks, a fresh account. */
public abstract class ServiceTestBase implements InvocationHandler {

    protected final AppHost host = new AppHost();
    protected final Context context = RuntimeEnvironment.getApplication();
    private final Map<String, Object[]> calls = new ConcurrentHashMap<>();

    /** A listener of the given callback interface that records each call. */
    @SuppressWarnings("unchecked")
    protected <T> T listener(Class<T> callback) {
        return (T) Proxy.newProxyInstance(callback.getClassLoader(), new Class<?>[]{callback}, this);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
        calls.put(method.getName(), args == null ? new Object[0] : args);
        return null;
    }

    /** Runs the host until the named callback comes; answers its arguments and forgets the call. */
    protected Object[] await(String callback) {
        if (!host.runUntil(() -> calls.containsKey(callback), 15000)) fail("no " + callback + ", got " + calls.keySet());
        return calls.remove(callback);
    }

    /** The first argument of the named callback, when it comes. */
    @SuppressWarnings("unchecked")
    protected <T> T result(String callback) {
        return (T) await(callback)[0];
    }

    protected static String unique() {
        return String.valueOf(System.nanoTime() % 1000000000);
    }

    /** Registers a new account (subscribed to Primary) as RegisterActivity does and stores it as the user. */
    protected User newUser() {
        logout();
        String email = "w4." + unique() + "@correo.example";
        new RegisterService(context, listener(RegisterService.RegisterServiceCallback.class))
                .registerUser("Luisa", "Prueba", 1, "699000111", "", "", email, "", "", false, "0", "", "CDM-PRI");
        User user = result("onUserRegisteredResult");
        UserManager.getInstance(context).setCurrentUser(user);
        return user;
    }

    /** Leaves no stored user or token behind, as the app's log out does. */
    @After
    public void logout() {
        UserManager users = UserManager.getInstance(context);
        if (users.getCurrentUser() != null) users.logout();
        else users.setToken(null);
    }

    /** What only the server keeps: a field of the account with this e-mail (null: of the server). */
    public static Object serverState(String email, String name) {
        Object server = AppHost.server();
        synchronized (server) {
            if (email == null) return field(server, name);
            for (Object account : (List<?>) field(server, "users")) {
                if (!email.equals(field(account, "email"))) continue;
                Object value = field(account, name);
                return value instanceof List ? new ArrayList<>((List<?>) value) : value;
            }
        }
        return null;
    }

    private static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
