/*
 * Stand-in for FTDI's D2XX driver (libftd2xx64) with a USB-Blaster and a DE10-Lite board behind
 * it, for machines without them. It exports only the five functions that isel.leic.usbio.UsbPort
 * calls. Each byte shifted to the board is latched as OUT[7:0] and printed on standard error, as
 * the board's LEDs would show it. IN[7:0] is wired to OUT[7:0] like a loopback plug.
 */
#include <stdio.h>
#include <string.h>

typedef unsigned int DWORD;
typedef DWORD FT_STATUS;
typedef void *FT_HANDLE;

#define FT_OK 0
#define FT_INVALID_HANDLE 1
#define FT_DEVICE_NOT_FOUND 2
#define FT_OPEN_BY_DESCRIPTION 2

static DWORD vid, pid;
static int opened;
static unsigned char out;                 /* OUT[7:0] latched by the last shift */
static unsigned char queue[4096];         /* bytes sent back to the host, read by FT_Read */
static DWORD queued, taken;

FT_STATUS FT_SetVIDPID(DWORD dwVID, DWORD dwPID)
{
    vid = dwVID;
    pid = dwPID;
    return FT_OK;
}

FT_STATUS FT_OpenEx(void *pArg1, DWORD Flags, FT_HANDLE *pHandle)
{
    if (vid != 0x09FB || pid != 0x6001 || Flags != FT_OPEN_BY_DESCRIPTION
            || strcmp((const char *) pArg1, "USB-Blaster") != 0)
        return FT_DEVICE_NOT_FOUND;
    opened = 1;
    *pHandle = &opened;
    return FT_OK;
}

FT_STATUS FT_Close(FT_HANDLE ftHandle)
{
    if (ftHandle != &opened || !opened)
        return FT_INVALID_HANDLE;
    opened = 0;
    return FT_OK;
}

/* A byte with bit 7 set is a shift command: its low 6 bits count the data bytes that follow it
 * and bit 6 asks for them to be read back. Any other byte is a bit-bang byte, passed over. */
FT_STATUS FT_Write(FT_HANDLE ftHandle, void *lpBuffer, DWORD dwBytesToWrite, DWORD *lpBytesWritten)
{
    const unsigned char *bytes = lpBuffer;
    DWORD i = 0;

    if (ftHandle != &opened || !opened)
        return FT_INVALID_HANDLE;
    while (i < dwBytesToWrite) {
        unsigned char command = bytes[i++];
        if (!(command & 0x80))
            continue;
        for (DWORD n = command & 0x3F; n > 0 && i < dwBytesToWrite; n--) {
            if ((command & 0x40) && queued < sizeof queue)
                queue[queued++] = out;
            out = bytes[i++];
            fprintf(stderr, "OUT %02X\n", out);
        }
    }
    *lpBytesWritten = dwBytesToWrite;
    return FT_OK;
}

FT_STATUS FT_Read(FT_HANDLE ftHandle, void *lpBuffer, DWORD dwBytesToRead, DWORD *lpBytesReturned)
{
    DWORD n = 0;

    if (ftHandle != &opened || !opened)
        return FT_INVALID_HANDLE;
    while (n < dwBytesToRead && taken < queued)
        ((unsigned char *) lpBuffer)[n++] = queue[taken++];
    if (taken == queued)
        taken = queued = 0;
    *lpBytesReturned = n;
    return FT_OK;
}
