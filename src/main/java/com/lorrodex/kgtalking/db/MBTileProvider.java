/*
 * Builds an osmdroid tile provider array on an MBTileSource created from the given file, with one
 * MBTileModuleProvider as its only module. detach first detaches the array and then closes the
 * MBTileSource.
 */
package com.lorrodex.kgtalking.db;

import java.io.File;
import java.util.Collections;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;

public class MBTileProvider extends MapTileProviderArray {

    public MBTileProvider(IRegisterReceiver pRegisterReceiver, File pFile) {
        super(MBTileSource.createFromFile(pFile), pRegisterReceiver);
        // The module is handed the same source the array was built with, read back through
        // getTileSource, so both share one MBTileSource.
        MBTileModuleProvider pMBTileModuleProvider =  new MBTileModuleProvider(pRegisterReceiver, pFile,(MBTileSource) getTileSource());
        MapTileModuleProviderBase[] pTileProviderArray = new MapTileModuleProviderBase[] {pMBTileModuleProvider};
        Collections.addAll(mTileProviderList, pTileProviderArray);
    }
    
    public void detach() {
    	super.detach();
    	
    	// Called through the class rather than an instance, after the superclass has detached its
    	// modules.
    	MBTileSource.close();
    }
}
