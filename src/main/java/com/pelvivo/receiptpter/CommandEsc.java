package com.pelvivo.receiptpter;

import java.util.ArrayList;

public class CommandEsc implements ICommand {
    @Override
    public ArrayList<Byte> encode(String command) {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public void fImageUpload(String imagePath) {
        throw new UnsupportedOperationException("TODO");
    }
}
