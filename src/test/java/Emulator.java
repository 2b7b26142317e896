/*
 * Builds MicroEmulator's Common and caches it in a static field. A call with a MIDlet name always
 * rebuilds it, so each named start launches that MIDlet afresh, while start() with no name reuses
 * whatever emulator already exists. The nested context supplies the device parts, creating its
 * display component, input method, display and font manager once, and loads resources through the
 * running MIDlet's class.
 */
import java.util.ArrayList;
import java.util.List;

import java.io.InputStream;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Sets up MicroEmulator's device for the tests the way org.microemu.app.Headless does, with a
 * 240x320 screen and a record store in memory; with a MIDlet class name it also starts that MIDlet.
 */
final class Emulator
{
    /**
     * Shared by all callers; start is synchronized so two threads cannot build two emulators at
     * once.
     */
    private static Common common;

    static synchronized Common start( String midlet )
    {
        // The headless flag only takes effect if set before AWT starts, so it comes before the
        // device is built.
        System.setProperty( "java.awt.headless", "true" );
        // A null name reuses the cached emulator; a non-null name replaces it even when one
        // exists.
        if ( common == null || midlet != null )
        {
            List params = new ArrayList();
            params.add( "--rms" );
            params.add( "memory" );
            params.add( "--resizableDevice" );
            params.add( "240" );
            params.add( "320" );
            if ( midlet != null )
            {
                // The system class loader finds the MIDlet on the test classpath; the JAD path
                // follows the class name, e.g. GloftASP4 reads src/main/jad/GloftASP4.jad.
                params.add( "--appclassloader" );
                params.add( "system" );
                params.add( midlet );
                params.add( "--propertiesjad" );
                params.add( "src/main/jad/" + midlet + ".jad" );
            }
            common = new Common( new HeadlessContext() );
            common.initParams( params, new DeviceEntry( "Default device", null, "org/microemu/device/default/device.xml", true, false ), J2SEDevice.class );
            if ( midlet != null )
            {
                // Only a named start launches a MIDlet; start() alone yields a device with none
                // running.
                common.initMIDlet( true );
            }
        }
        return common;
    }

    static Common start()
    {
        return start( null );
    }

    /** The context Headless gives its emulator: no window, J2SE device parts. */
    private static final class HeadlessContext implements EmulatorContext
    {
        private final DisplayComponent displayComponent = new NoUiDisplayComponent();
        private final InputMethod inputMethod = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay( this );
        private final FontManager fontManager = new J2SEFontManager();

        public DisplayComponent getDisplayComponent()
        {
            return displayComponent;
        }

        public InputMethod getDeviceInputMethod()
        {
            return inputMethod;
        }

        public DeviceDisplay getDeviceDisplay()
        {
            return deviceDisplay;
        }

        public FontManager getDeviceFontManager()
        {
            return fontManager;
        }

        public InputStream getResourceAsStream( String name )
        {
            // Resource paths resolve against the class of whichever MIDlet is current at the time
            // of the call.
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream( name );
        }

        public boolean platformRequest( String url )
        {
            // Every platform request, such as opening a URL, is refused.
            return false;
        }
    }
}
