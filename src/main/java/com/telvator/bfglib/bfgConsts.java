package com.telvator.bfglib;

public class bfgConsts {
    // Placeholder: the real constant is not part of this source.
    public static final byte[] CONST_BYTE_KEY = "YOUR_CONST_BYTE_KEY".getBytes();
}
