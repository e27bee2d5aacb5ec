package com.talsaren.android;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public interface TalsaRen$RequestListener {

    public void onComplete(String response);

    public void onMalformedURLException(MalformedURLException e);

    public void onIOException(IOException e);

    public void onFileNotFoundException(FileNotFoundException e);

}
