package se.caltetec.pyramidphoneedition;

import androidx.core.content.FileProvider;

//* This class is created to create a fileprovider for android, opening downloaded files.
public class MyFileProvider extends FileProvider {
}
