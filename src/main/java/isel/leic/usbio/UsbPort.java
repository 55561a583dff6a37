package isel.leic.usbio;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

public class UsbPort
{
	static private int USBBLASTER_VID = 0x09FB;   // Default Altera USBBlaster Vendor ID
	static private int USBBLASTER_PID = 0x6001;   // Default Altera USBBlaster Product ID
	
	Pointer ftHandle = null;   // JNA FT2XX Device handle
	
	static native int FT_OpenEx(String description, int flags, PointerByReference handle);   // JNA Interface to FT_OpenEx() in FTD2XX Library
	static native int FT_Close(Pointer handle);                                             // JNA Interface to FT_Close() in FTD2XX Library
	static native int FT_Write(Pointer handle, Pointer buffer, int length, IntByReference bytesWritten);   // JNA Interface to FT_Write() in FTD2XX Library
	static native int FT_Read(Pointer handle, Pointer buffer, int length, IntByReference bytesRead);       // JNA Interface to FT_Read() in FTD2XX Library
	
	static native int FT_SetVIDPID(int vid, int pid);    // JNA Interface to FT_SetVIDPID() function in FTD2XX Library
	             
	public UsbPort(String description)
	{		
    	PointerByReference pHandle = new PointerByReference();
		
        // Set before FT_OpenEx so that the open searches for these IDs.
        FT_SetVIDPID(USBBLASTER_VID, USBBLASTER_PID);
	
        // A nonzero status means failure. Thrown from the static initializer, it surfaces as
        // ExceptionInInitializerError on first use of this class.
        if(FT_OpenEx(description, 0x2, pHandle) != 0)    // FT_OPEN_BY_DESCRIPTION is used to select USB-Blaster
		{
            throw new RuntimeException("FT_OpenEx failed.");
        }
        
        ftHandle = pHandle.getValue();
	}
	
	private void close()
	{
		FT_Close(ftHandle);
	}
	
	/**
	 * A 64-byte buffer shared by writeJTAG and readJTAG. It holds at most 32 shorts per write, and
	 * the longest call here sends 6.
	 */
	Memory memory = new Memory(64);
	IntByReference bytesTransferred = new IntByReference();
	
	private static final short L = 0x2D2C;
	private static final short H = 0x3D3C;
	private static final short TMS = 0x2F2E;
	private static final short TMS_H = 0x3F3E;
	private static final short OFF = 0x0D0C;
	
	private static final int WR = 0x81;   // Macro bit pattern for writes
	private static final int RD = 0xC1;   // Macro bit pattern for reads
	
	private static UsbPort usb_port;
	private static boolean UsbPort_initiated;
	
	private static int lastValue;
	
	// Native library must be registered before the device is opened
	static
	{
		Native.register("ftd2xx64");
		usb_port = new UsbPort("USB-Blaster");
		UsbPort_initiated = false;
		lastValue = 0;
	}
	
	private void writeJTAG(short ... data)
	{
		memory.write(0, data, 0, data.length);
		
		// The length is in bytes and each short takes two, so 6 values send 12 bytes.
		FT_Write(ftHandle, memory, data.length << 1, bytesTransferred);
	}
	
	private static short byteshift(int data, int mode) {
		// For example, byteshift(0x12, WR) gives 0x1281. Only the low 8 bits of data survive the
		// cast: 0xFFFFFF7E gives 0x7E81.
		return (short)((data << 8)|mode);
	}
	
	private byte readJTAG()
	{
		FT_Read(ftHandle, memory, 2, bytesTransferred);		
		// Returns the second of the two bytes read. Being a signed byte, input values from 0x80 up
		// come back negative, so 0x80 reads as -128.
		return memory.getByte(1);
	}
	
	private static void init()
	{
		if(UsbPort_initiated)
			return;
		
		//SET ALL INPUTS
		usb_port.writeJTAG(TMS,TMS,TMS,TMS,TMS);
		usb_port.writeJTAG(L,
					       TMS,TMS, // TRST # hold to low after power up
					       L,L);
		usb_port.writeJTAG(byteshift(0x000E,WR),
					       L,TMS); // end of JTAG-Reset    
		usb_port.writeJTAG(TMS,TMS,L,L); //IRShift
		
		usb_port.writeJTAG(byteshift(0x0000,WR),
				   		   TMS_H,TMS,
				   		   TMS,L,L);
		
		// Set only after the whole sequence is written, so later calls to init return at once.
		UsbPort_initiated = true;
	}
	
	private void finished()
	{
		if(!UsbPort_initiated)
			return;
		
		usb_port.writeJTAG(byteshift(0x0000,WR),
						   TMS_H,TMS,
						   OFF);
		
		usb_port.close();
		
		UsbPort_initiated = false;
	}
	
	public static void write(int value)
	{
		if(!UsbPort_initiated)
			init();
			
		usb_port.writeJTAG(byteshift(value,WR),
						   TMS_H,
						   TMS,TMS,
						   L,L);  
		
		lastValue = value;
	}
	
	public static int read()
	{		
		if(!UsbPort_initiated)
			init();
			
		// The read command carries lastValue, which is 0 until write is first called. The output
		// byte sent during a read is therefore the one last written.
		usb_port.writeJTAG(byteshift(lastValue,RD),
						   TMS_H,
	 					   TMS,TMS,
	 					   L,L);
		
		usb_port.writeJTAG(byteshift(lastValue,RD),
						   TMS_H,
	 					   TMS,TMS,
	 					   L,L);
		
		return usb_port.readJTAG();
	}
	
	public static void main(String[] args) throws InterruptedException 
	{
		for(int i = 0; i < 256; i++)
		{
			write(i);
			Thread.sleep(100);
			System.out.println(read());
		}
	}
}
