/*
 * Calls each static helper of the class under test once and checks what comes back. getCached is
 * reached through reflection and given the value of ClassValueCtorCache's static cache field and
 * IllegalStateException.class. The function it returns must copy such an exception and keep its
 * message. toFile, wrapIOException, wrapIOExceptionWithMessage and noOp are then called directly.
 */
package kotlin.streams.jdk8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Paths;

import kotlin.jvm.functions.Function1;

// Under Robolectric: kotlinx-coroutines looks for android.os.Build, which needs the Android runtime
@RunWith(RobolectricTestRunner.class)
public class StreamsKtExternalSyntheticApiModelOutline0Test {

    @Test
    @SuppressWarnings("unchecked")
    public void itsCallsAnswer() throws Exception {
        // The field's declared type also serves as getCached's first parameter type in the
        // getMethod lookup, and setAccessible(true) lets field.get(null) read the static value
        // whatever its access modifier.
        Field field = Class.forName("kotlinx.coroutines.internal.ClassValueCtorCache").getDeclaredField("cache");
        field.setAccessible(true);
        // javac cannot name the anonymous class, so the call goes through reflection
        Function1<Throwable, Throwable> copier = (Function1<Throwable, Throwable>) StreamsKtExternalSyntheticApiModelOutline0.class
                .getMethod("getCached", field.getType(), Class.class).invoke(null, field.get(null), IllegalStateException.class);
        Throwable copy = copier.invoke(new IllegalStateException("jammed"));
        assertTrue(copy instanceof IllegalStateException);
        assertEquals("jammed", copy.getMessage());

        assertEquals(new File("/tmp/page.jpeg"), StreamsKtExternalSyntheticApiModelOutline0.toFile(Paths.get("/tmp/page.jpeg")));
        IOException cause = new IOException("disk full");
        // The expected message is the cause's toString, here "java.io.IOException: disk full".
        assertEquals(cause.toString(), StreamsKtExternalSyntheticApiModelOutline0.wrapIOException(cause).getMessage());
        assertSame(cause, StreamsKtExternalSyntheticApiModelOutline0.wrapIOExceptionWithMessage("write", cause).getCause());
        StreamsKtExternalSyntheticApiModelOutline0.noOp();
    }
}
