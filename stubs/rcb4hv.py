#!/usr/bin/env python3
"""Stand-in for the Kondo RCB-4HV servo board (stand-in, not the board).

Opens a pseudo-terminal, prints the device path of its slave side as its first line, and answers each command read
on it (first byte: the command's length; last byte: the low byte of the sum of the bytes before it) with the board's
4-byte reply: ACK 04 FE 06 08 when the checksum holds, NACK 04 FE 15 17 when not. Runs until it is stopped.
"""
import os
import tty

ACK = bytes([0x04, 0xFE, 0x06, 0x08])
NACK = bytes([0x04, 0xFE, 0x15, 0x17])


def read(fd, size):
    data = b""
    while len(data) < size:
        data += os.read(fd, size - len(data))
    return data


def main():
    master, slave = os.openpty()
    tty.setraw(slave)
    print(os.ttyname(slave), flush=True)
    while True:
        command = read(master, 1)
        if command[0] < 2:
            continue
        command += read(master, command[0] - 1)
        os.write(master, ACK if sum(command[:-1]) & 0xFF == command[-1] else NACK)


if __name__ == "__main__":
    main()
