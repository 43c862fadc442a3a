/*
 * Registers a caller-supplied renderer on Fabric's after-entities world render event without
 * linking against that API at compile time. It resolves the event holder and callback interface by
 * name, trying two package locations, reads the static event field and calls its register method
 * with a dynamic proxy. On each callback the proxy takes the pose stack and buffer source from the
 * first argument by trying several accessor names. RENDER_HOOK_BROKEN is shared by all proxies:
 * the first throwable from rendering sets it and logs once, and every later callback then returns
 * at once.
 */
package com.ixtetro.voice.fabric.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.renderer.MultiBufferSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FabricWorldRenderCompat {
    private static final Logger LOGGER = LoggerFactory.getLogger("voxasvoice");
    /**
     * One-way flag; nothing shown resets it, so after the first render failure the hook stays
     * disabled for the rest of the process.
     */
    private static final AtomicBoolean RENDER_HOOK_BROKEN = new AtomicBoolean(false);

    private FabricWorldRenderCompat() {
    }

    /**
     * The ".world" sub-package candidates come first, so that location wins when both classes
     * exist; true means register was actually invoked.
     */
    public static boolean registerAfterEntities(AfterEntitiesRenderer renderer) {
        return registerEvent(
                renderer,
                new String[] {
                        "net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents",
                        "net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents"
                },
                new String[] {
                        "net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents$AfterEntities",
                        "net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents$AfterEntities"
                },
                "AFTER_ENTITIES"
        );
    }

    private static boolean registerEvent(AfterEntitiesRenderer renderer, String eventsClassName, String callbackClassName, String fieldName) {
        return registerEvent(renderer, new String[] { eventsClassName }, new String[] { callbackClassName }, fieldName);
    }

    private static boolean registerEvent(
            AfterEntitiesRenderer renderer,
            String[] eventsClassNames,
            String[] callbackClassNames,
            String fieldName
    ) {
        // Neither lookup throws; an absent class just gives null here.
        Class<?> eventsClass = resolveOptionalClass(eventsClassNames);
        Class<?> callbackType = resolveOptionalClass(callbackClassNames);
        // Proxy.newProxyInstance can only implement interfaces, so a non-interface callback type
        // is rejected early, like missing classes, with no log.
        if (eventsClass == null || callbackType == null || !callbackType.isInterface()) {
            return false;
        }
        try {
            // get(null) because the event is a static field; a missing field raises
            // NoSuchFieldException and ends in the catch below.
            Object event = eventsClass.getField(fieldName).get(null);
            Method registerMethod = findRegisterMethod(event.getClass(), callbackType);
            Object callback = Proxy.newProxyInstance(
                    callbackType.getClassLoader(),
                    new Class[]{callbackType},
                    (proxy, method, args) -> {
                        // Calls to toString, hashCode and equals on the proxy also arrive here;
                        // they are answered without touching the renderer or the context.
                        if (method.getDeclaringClass() == Object.class) {
                            return handleObjectMethod(proxy, method.getName(), args);
                        }
                        // Checked before unpacking arguments so a disabled hook costs almost
                        // nothing per frame.
                        if (RENDER_HOOK_BROKEN.get()) {
                            return null;
                        }
                        // Only the first argument is treated as the render context; a call with no
                        // arguments or a null first argument draws nothing.
                        Object context = args != null && args.length > 0 ? args[0] : null;
                        if (context != null) {
                            try {
                                renderer.render(extractPoseStack(context), extractConsumers(context));
                            } catch (Throwable t) {
                                // compareAndSet lets only the first failing call log, even if
                                // several threads fail at once.
                                if (RENDER_HOOK_BROKEN.compareAndSet(false, true)) {
                                    LOGGER.warn("Speaker icon world render failed; disabling the hook: {}", t.toString());
                                }
                            }
                        }
                        return null;
                    }
            );
            // event.getClass() is the runtime implementation class, which need not be public;
            // setAccessible lets invoke reach its register method anyway.
            registerMethod.setAccessible(true);
            registerMethod.invoke(event, callback);
            return true;
        } catch (ReflectiveOperationException exception) {
            LOGGER.warn("Failed to register {}#{} world render callback: {}", eventsClass.getName(), fieldName, exception.toString());
            return false;
        }
    }

    /**
     * equals is identity, so a proxy equals only itself, and hashCode uses the identity hash to
     * stay consistent with it; any other Object method yields null.
     */
    private static Object handleObjectMethod(Object proxy, String methodName, Object[] args) {
        return switch (methodName) {
            case "toString" -> "IxtetroVoiceAfterEntitiesRenderer";
            case "hashCode" -> System.identityHashCode(proxy);
            case "equals" -> proxy == (args != null && args.length > 0 ? args[0] : null);
            default -> null;
        };
    }

    /**
     * Tries matrices, then matrixStack, then poseStack, moving on when an accessor is absent or
     * returns null; if none yields a PoseStack it throws, which disables the hook.
     */
    private static PoseStack extractPoseStack(Object context) throws ReflectiveOperationException {
        Object poseStack = invokeAccessor(context, "matrices");
        if (poseStack == null) {
            poseStack = invokeAccessor(context, "matrixStack");
        }
        if (poseStack == null) {
            poseStack = invokeAccessor(context, "poseStack");
        }
        if (poseStack instanceof PoseStack stack) {
            return stack;
        }
        throw new IllegalStateException("Failed to resolve Fabric world render PoseStack");
    }

    /**
     * Same fallback scheme as extractPoseStack with the names consumers and bufferSource.
     */
    private static MultiBufferSource extractConsumers(Object context) throws ReflectiveOperationException {
        Object consumers = invokeAccessor(context, "consumers");
        if (consumers == null) {
            consumers = invokeAccessor(context, "bufferSource");
        }
        if (consumers instanceof MultiBufferSource source) {
            return source;
        }
        throw new IllegalStateException("Failed to resolve Fabric world render consumers");
    }

    /**
     * getMethod sees only public methods, inherited ones included; only a missing method maps to
     * null, while any failure inside the accessor still propagates as a reflective exception.
     */
    private static Object invokeAccessor(Object target, String methodName) throws ReflectiveOperationException {
        try {
            Method method = target.getClass().getMethod(methodName);
            method.setAccessible(true);
            return method.invoke(target);
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }

    /**
     * Tries an exact register(callbackType) first, then scans public one-argument register methods
     * whose parameter accepts the callback type; if several match, the first in getMethods order
     * wins, and that order is not specified.
     */
    private static Method findRegisterMethod(Class<?> eventClass, Class<?> callbackType) {
        try {
            return eventClass.getMethod("register", callbackType);
        } catch (NoSuchMethodException ignored) {
            for (Method method : eventClass.getMethods()) {
                if (!method.getName().equals("register") || method.getParameterCount() != 1) {
                    continue;
                }
                Class<?> parameterType = method.getParameterTypes()[0];
                if (parameterType == callbackType
                        || parameterType == Object.class
                        || parameterType.isAssignableFrom(callbackType)) {
                    return method;
                }
            }
        }
        throw new IllegalStateException("Failed to find register method on " + eventClass.getName());
    }

    /**
     * Returns the first name that loads, in array order, or null when none does; Class.forName
     * also initializes the class it loads.
     */
    private static Class<?> resolveOptionalClass(String... classNames) {
        for (String className : classNames) {
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException ignored) {
                // Try the next candidate class name.
            }
        }
        return null;
    }

    /**
     * Called once per after-entities callback with the pose stack and buffer source taken from the
     * event context.
     */
    @FunctionalInterface
    public interface AfterEntitiesRenderer {
        void render(PoseStack poseStack, MultiBufferSource bufferSource);
    }
}
