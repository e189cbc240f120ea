/*
 * Base for the queue tasks that route a CanFrame to a static handler by reflection. dispatch picks
 * one of three classes by the frame's bus and builds the method name from a bus prefix and the
 * id's hex text. It then invokes that method with the frame's data. A null class means frames on
 * that bus are logged and dropped.
 */
package com.fentevik.carservice.queue;

import com.fentevik.carservice.counters.CanFrame;
import com.fentevik.carservice.util.logging.LogLevel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class CanMessageTask extends PeriodicTask {

    void dispatch(CanFrame message, Class msClass, Class lsClass, Class devClass) {
        getLogger().start("invokeMethod", "CANMessage: ", message, ", msClass: ", msClass , " , lsClass: ", lsClass, ", devClass: ", devClass);

        String method = "";
        Class classToInvoke = null;
        switch (message.getCanBusId()) {
            case MS:
                method = "MS_" + message.getMessageIdHex();
                classToInvoke = msClass;
                break;
            case LS:
                method = "LS_" + message.getMessageIdHex();
                classToInvoke = lsClass;
                break;
            case DEV:
                method = "DEV_" + message.getMessageIdHex();
                classToInvoke = devClass;
                break;
        }

        if (classToInvoke != null) {
            getLogger().debug("Prepared to invoke - methodName: ", method, ", classToInvoke: ", classToInvoke.getSimpleName());
            // Every failure is logged, not thrown, so a missing or failing handler loses only this
            // frame and the task keeps running.
            try {
                // getMethod finds only public methods taking a single byte[], so an MS frame whose
                // getMessageIdHex returns 6C1 needs a public MS_6C1(byte[]).
                Method m = classToInvoke.getMethod(method, byte[].class);
                // The null receiver works only for static methods.
                m.invoke(null, new Object[]{message.getData()});
                getLogger().end("Method invoked successfully");
            } catch (NoSuchMethodException e) {
                getLogger().end(LogLevel.ERROR, "No method with the name '" + method + "' was found in the class '" + classToInvoke.getSimpleName() + "': ", e);
            } catch (InvocationTargetException e) {
                getLogger().end(LogLevel.ERROR, "Error has occured while invoking method with the name '" + method + "' from the class '" + classToInvoke.getSimpleName() + "': ", e.getCause());
            } catch (Exception e) {
                getLogger().end(LogLevel.ERROR, "Error has occured while invoking method with the name '" + method + "' from the class '" + classToInvoke.getSimpleName() + "': ", e);
            }
        } else {
            getLogger().end(LogLevel.WARN, "No suitable class was found for this CAN message");
        }
    }
}
