package standin.luckperms;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.function.Function;

/**
 * Part of the LuckPerms stand-in: builds an API interface from named methods. A method not named
 * runs the interface's default body if it has one, else throws UnsupportedOperationException.
 */
final class Proxies {

    private Proxies() {
    }

    static <T> T of(Class<T> type, Map<String, Function<Object[], Object>> methods) {
        InvocationHandler handler = (proxy, method, args) -> {
            Object[] a = args == null ? new Object[0] : args;
            Function<Object[], Object> body = methods.get(method.getName());
            if (body != null) {
                return body.apply(a);
            }
            if (method.isDefault()) {
                return InvocationHandler.invokeDefault(proxy, method, args);
            }
            return switch (method.getName()) {
                case "equals" -> proxy == a[0];
                case "hashCode" -> System.identityHashCode(proxy);
                case "toString" -> type.getSimpleName();
                default -> throw new UnsupportedOperationException(
                        type.getSimpleName() + "." + method.getName() + " is not in the LuckPerms stand-in");
            };
        };
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }
}
