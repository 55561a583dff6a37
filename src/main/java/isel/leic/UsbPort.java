package isel.leic;

import isel.leic.utils.Time;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/**
 * Main class of the USB Port Library.
 */
public class UsbPort
{

    /**
     * <em>Device</em> specifies the hardware device in use.
     */
    private enum DeviceType {
        NONE,
        DE10LITE
    }

    /**
     * <em>SimulationTarget</em> specifies the IODevice of the simulation.
     */
    private enum SimulationTarget {
        NONE,
        JAVA
    }

    /**
     * <em>OSplatform</em> specifies the operating system in use.
     */
    private enum OSplatform {
        WINDOWS,
        MACOS,
        LINUX
    }

    /**
     * <em>OSarchitecture</em> specifies the operating system architecture in use.
     */
    private enum OSarchitecture {
        X86,
        AMD64
    }


    private static boolean started = false;                                // true if init method has been executed.
    private static DeviceType device = DeviceType.NONE;                    // hardware device being use
    private static boolean simulationActive = false;                       // true if simulation mode is active
    private static SimulationTarget simTarget = SimulationTarget.NONE;     // simulation device in use
    private static OSplatform oSplatform = null;                           // OS platform in use
    private static OSarchitecture oSarchitecture = null;                   // OS architecture in use

	private static final int BIT_MASK = 0xFF;

	private static final String PROPS_FILE = "USB_PORT.properties";

    private static Properties props = new Properties();

    /**
     * Loads PROPS_FILE from the working directory. If it cannot be read, the bundled default of
     * the same name is copied there, overwriting any existing file, and loaded by a recursive
     * call. Returns false only when that copy fails. This includes an absent resource, because
     * getResourceAsStream then returns null and Files.copy throws.
     */
    private static boolean loadProps() {
            // checks if configuration file exists
            try (InputStream in = new FileInputStream(PROPS_FILE)) {
                props.load(in);
            } 
            catch (IOException ex)
            {
                System.out.println("Generating default values to "+PROPS_FILE  +"...");
                try (InputStream source = UsbPort.class.getResourceAsStream(PROPS_FILE))
                {   
                    Files.copy(source,Paths.get(PROPS_FILE),StandardCopyOption.REPLACE_EXISTING);
                    loadProps();
                } 
                catch (Exception e) 
                {
                    System.out.println("Missing file " +PROPS_FILE+".");
                    return false;
                }
            }
            return true;           
    }

    /**
     * Extracts to the local directory the needed shared libraries to interact with the hardware.
     * @param device - hardware device in use
     */
    private static void extractSharedLibrary(DeviceType device) {

        // The file name is prefix + "ftd2xx64" + "." + extension. Windows gives ftd2xx64.dll,
        // macOS gives libftd2xx64.dylib and Linux gives libftd2xx64.so. The base name matches the
        // one registered in isel.leic.usbio.UsbPort. Every unsupported case ends the JVM with -1.
        String osName = System.getProperty("os.name");
        String osArch = System.getProperty("os.arch");

        String prefix = null;
        String library = null;
        String architecture = null;
        String extension = null;
        
        if (osName.contains("Windows")) {
            oSplatform = OSplatform.WINDOWS;
            extension = "dll";
            prefix = "";
        } 
        else if (osName.contains("Mac OS")){
            oSplatform = OSplatform.MACOS;
            extension = "dylib";
            prefix = "lib";
        }
        else if (osName.contains("Linux")) {
            oSplatform = OSplatform.LINUX;
            extension = "so";
            prefix = "lib";
        } else {
            System.out.println("Unsupported Operating System");
            System.exit(-1);
        }

        // Any os.arch containing "64" passes, so "amd64", "x86_64" and "aarch64" all map to AMD64.
        if (osArch.contains("64")) {
            oSarchitecture = OSarchitecture.AMD64;
            architecture = "64";
        } else {
            System.out.println("Unsupported Architecture");
            System.exit(-1);
        }

        if (device.equals(DeviceType.DE10LITE)) {
            library = "ftd2xx64";
        } else {
            System.out.println("Unsupported Device");
            System.exit(-1);
        }

        library = prefix + library + "." + extension;
        // Extract UsbPort shared library to current directory
        // A missing resource gives null here, which makes Files.copy throw and lands in the
        // catch.
        try (InputStream source = UsbPort.class.getResourceAsStream("sharedLibraries/" + library)) {
            Files.copy(source, Paths.get(library), StandardCopyOption.REPLACE_EXISTING);
        } 
        catch (Exception e) 
        {
            System.out.println("Missing file " + library + ".");
            System.exit(-1);
        }

    }

    /**
     * Initializes the simulation library.
     * @param type - simulation environment in use
     */
    private static void initSimulation(SimulationTarget type) {
        switch (type) {
            case JAVA:
                isel.leic.simul.UsbPort.start(props);
				break;
            case NONE:
            default:
                System.out.println("Simulation target not defined.");
                System.exit(-1);
				break;
        }
    }

    /**
     * Initializes the UsbPort library.
     */
    private static void init() {

        if (!loadProps())
            System.exit(1);

		// The value is upper-cased, so "de10lite" also matches. A value other than NONE or
		// DE10LITE leaves device at NONE and extracts no library.
		String property =  props.getProperty("device",DeviceType.NONE.toString()).toUpperCase();

        if (property.equals(DeviceType.NONE.toString())) 
        {
            System.out.println("Device not defined.");
            System.exit(-1);
        } 
        else if (property.equals(DeviceType.DE10LITE.toString())) 
        {
            device = DeviceType.DE10LITE;
            extractSharedLibrary(DeviceType.DE10LITE);
        }

        // Only "true", in any letter case, enables simulation. A missing key means hardware mode.
        simulationActive = props.getProperty("simulation","false").toLowerCase().equals("true");

        // valueOf throws IllegalArgumentException for a simulation_target that names no constant,
        // so NONE and JAVA are the only accepted values.
        if (simulationActive) {
            // set device simulation
            simTarget = SimulationTarget.valueOf(props.getProperty("simulation_target", "NONE").toUpperCase());
            if (simTarget == SimulationTarget.NONE) {
                System.out.println("Simulation target not defined.");
                System.exit(-1);
            } else {
                initSimulation(simTarget);
            }
        }
        // This is set last. Every failing path above ends the JVM first, so started is never true
        // after a partial setup.
        started = true;
    }

    /**
     * Receive the data from the usbport input port IN[7:0].
     * @return
     *         The value read from the input port bits IN[7:0].
     */
    public static int read() {
        int val = 0;
        // This runs before the first reference to isel.leic.usbio.UsbPort. That class's static
        // initializer loads the native library and opens the device, so init must already have
        // extracted the library.
        if (!started) {
            init();
        }
        // In simulation mode the value comes from the simulator and the hardware class is never
        // loaded. val stays 0 if no branch assigns it.
        if (simulationActive) 
        {
            if (simTarget.equals(SimulationTarget.JAVA)) {
                switch (device) {
                    case DE10LITE:
                        val = isel.leic.simul.UsbPort.in();
                        break;
					default:
						System.out.println("Device not supported");
						System.exit(-1);
						break;
                }
            }
        } 
        else 
            val = isel.leic.usbio.UsbPort.read() & BIT_MASK;
        
        return val;
    }

    /**
     * Send the data value to the usbport output port OUT[7:0]
     * 
     * @param val
     *            The 8-bit value to output to usbport output port
     *            bits OUT[7:0].
     */
    public static void write(int val) {
        // As in read, init must run before the first hardware call.
        if (!started) {
            init();
        }
        if (simulationActive) {
            if (simTarget.equals(SimulationTarget.JAVA)) {
                switch (device) {
                    case DE10LITE:
                        isel.leic.simul.UsbPort.out(val);
                        break;
					default:
						System.out.println("Device not supported");
						System.exit(-1);
						break;
                }
            }
        } else {
            isel.leic.usbio.UsbPort.write(val);
        }
    }

    /**
     * Optional main function for checking the usbport implementation
     * @param args
     *          not used
     */
    public static void main(String [] args)
    {
        // This read and echo write trigger init before the test banner is printed.
        write(read());

        final int TIMEOUT = 500;
        // OFF is all ones and ON is zero, so output bits are written inverted. The ~data below
        // follows the same rule.
        final int OFF = 0xFF;
        final int ON = 0x0;
        final int LOW_NIBBLE_MASK = 0xF;
        final int HIGH_NIBBLE_MASK = 0xF0;
        final int numOfIterations = 8;
        final int MSB_MASK = 0x80;
        final int LSB_MASK = 0x01;

        System.out.println("\t\t* UsbPort Board Test V22.03. *");
        System.out.println();
        System.out.println( "Testing LEDs...");
        write(OFF);
        Time.sleep(TIMEOUT);
        write(ON);
        Time.sleep(TIMEOUT);

        write(OFF);
        Time.sleep(TIMEOUT);
        write(ON);
        Time.sleep(TIMEOUT);

        write(OFF);
        Time.sleep(TIMEOUT);

        // data is written, before inversion, as 0x81, 0x42, 0x24, 0x18, 0x18, 0x3C, 0x7E, 0xFF.
        // The first half moves the outer bits inward one step per nibble. The second half widens
        // the lit band outward.
        int data = MSB_MASK + LSB_MASK;
        for (int i = 0; i < numOfIterations; i++) {
            // ~data is a negative int, for example ~0x81 is 0xFFFFFF7E. On hardware, only its low
            // byte reaches the port.
            write(~data);

           if (i<numOfIterations/2)
                data = ((data & HIGH_NIBBLE_MASK)>>1) | ((data & LOW_NIBBLE_MASK)<<1);
            else
                
                data = data | ((data & HIGH_NIBBLE_MASK)<<1) | ((data & LOW_NIBBLE_MASK)>>1) ;
           Time.sleep(TIMEOUT);
        }
        write(OFF);
        Time.sleep(TIMEOUT);
        write(ON);
        Time.sleep(TIMEOUT);
        write(OFF);
        Time.sleep(TIMEOUT);

        System.out.println();
        System.out.println( "Input port test...");
        System.out.println( "Set logic level to '1' in each bit to be tested.");
        System.out.println("Use the Most Significant Bit (MSB) to exit from test.");
        int i;
        do {
            i=read();              // reads ports data 
            write(i);                   // and echoes it to output ports 
        } while ((i&MSB_MASK) == 0);    // until input bit 7 is '1'     
       
        Time.sleep(TIMEOUT);
        System.out.println();

        write(OFF);
        Time.sleep(TIMEOUT);
        write(ON);
        Time.sleep(TIMEOUT);
        write(OFF);
        Time.sleep(TIMEOUT);
        System.out.println( "Test has finished.");
        System.exit(0);
    }
}
