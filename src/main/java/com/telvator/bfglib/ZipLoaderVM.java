package com.telvator.bfglib;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.telvator.bfglib.bfgutils.bfgUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

/** ZipLoaderVM
 * 
 * Gives access to the contents of a zip file and provides a number of convenient 
 * functions for reading the file contents, solving path-naming problems, etc.
 * 
 **/

public class ZipLoaderVM
{
    private final static String TAG = "ZipLoaderVM";

	/**
	 * Return path into asset dir of the asset file or null for not found
	 */
	public String checkCacheAndZip(		String path,           // a simple "name.ext" or full "../path/to/name.ext"    
										
										String cache_dir )     // the cache dir to try (if any) instead of the zip file
	{
		String result = null;
		
		if ( cache_dir == null )
		{
			if ( zip_file_.getEntry( path ) != null )
			{
				result = path;
			}
		}
		else
		{			
			File test_file = new File( cache_dir + "/" + path );
			if ( test_file.exists() )
			{
				result = path;
			}			
		}
				
		return result; 
	}
	
	public void destroy()
	{
	}

	public byte[] fileAddress( 	String path ) // a simple "name.ext" or full "../path/to/name.ext"
	{
		byte[] return_value = null;
		
		try
		{	
			ZipEntry entry = zip_file_.getEntry( path );
			if ( entry != null )
			{
                InputStream stream = zip_file_.getInputStream( entry );
                return_value = IOUtils.toByteArray( stream );
                stream.close();
			}
		}
		catch (Exception e)
		{
			return_value = null;
		}
			
		return return_value;
	}
	
	
	public Bitmap fileAsImage( String path ) // a simple "name.ext" or full "../path/to/name.ext"
	{
		Bitmap return_value = null;
		
		String tryThisOne = null;
		String tryThese[] = { "png", "jpg" };
		
	    String nameOnly = null;
	    int index = path.lastIndexOf( '.' );
	    if( index != -1 ) {
	        nameOnly = path.substring( 0 , index );
	    }
	    if( nameOnly == null) {
	    	nameOnly = path;
	    }
		
		for( int currentExt = 0 ; currentExt < tryThese.length ; currentExt++ )
		{
			String possiblePath = nameOnly + "." + tryThese[currentExt];
			byte[] byteArray = fileAddress( possiblePath ); 
			if( byteArray != null ) {
				tryThisOne = possiblePath;
				break;
			}			
		}
		
		if( tryThisOne == null ) {
			return return_value;
		}
		
		byte[] fileData = fileAddress( tryThisOne );
		return_value = BitmapFactory.decodeByteArray( fileData , 0 , fileData.length );
		
		return return_value;
	}
	
	public byte[] fileAsSoundData( String path ) // a simple "name.ext" or full "../path/to/name.ext"
	{
		byte[] return_value = null;
		return return_value;
	}
	
	public String fileAsText( String path ) // a simple "name.ext" or full "../path/to/name.ext"
	{
		String return_value = null;
		
		byte[] contents = fileAddress( path );
		if ( contents == null )
			return return_value;
		
		return_value = new String ( contents );
		return (return_value);
	}

	/**
	 * Given a file name, return the first variant that exists in the zip.
	 * Language prefixes are tried in the order: preferred language, none, English.
	 * Without an extension, PNG, WEBP and JPG are tried.
	 * If nothing matches, the given name is returned.
	 */
	public String findDeviceAppropriateName( String path )	// file name, with or without extension (may be full package name of object for fully qualified object)
	{
		return findDeviceAppropriateName( path , null );
	}

	/** 
	 * Same as above, but checks the given cache dir (if any) instead of the zip file.
	 */
	public String findDeviceAppropriateName( 
												String path ,              // file name, with or without extension (may be full package name of object for fully qualified object)
												String cacheDir )
	{
		String objectPath = path;
		String tryThese[] = { "png" , "webp" , "jpg"};
	    
		String nameOnly = null;
		String extOnly = null;
	    int index = path.lastIndexOf( '.' );
	    if( index != -1 ) {
	        nameOnly = path.substring( 0 , index );
	        extOnly = path.substring( index + 1 );
	    }
	    if( nameOnly == null )
	    {
	    	nameOnly = path;
	    }
		
	    Vector<String> tryTheseLanguages = new Vector<String>();
	    tryTheseLanguages.add( "" );
	    tryTheseLanguages.add( "en-" );
	    
	    String preferredLanguage = bfgUtils.userPreferredLanguage();
	    if( !preferredLanguage.equals( "en" ) ) 
	    {	// the preferred language is tried first
	    	tryTheseLanguages.insertElementAt( preferredLanguage + "-" , 0 );
	    }
	    
	    String[] formats = bfgUtils.deviceAppropriateFormats();
	    String test;
	    for( String language : tryTheseLanguages )
	    {
	    	for( String format : formats )
	    	{
	    	    if ( extOnly == null )
	    	    {
	    	        for ( String loopExt : tryThese )
	    	        {
	    	            test = String.format( "%s%s", language, String.format(format, nameOnly, loopExt) );                    
	    	            if ( checkCacheAndZip(test, cacheDir) != null )
	    	            {
	    	                objectPath = test; 
	    	                return(objectPath);
	    	            }
	    	        }
	    	    }
	    	    else
	    	    {
                    test = String.format( "%s%s", language, String.format(format, nameOnly, extOnly) );                    
                    if ( checkCacheAndZip(test, cacheDir) != null )
                    {
                        objectPath = test; 
                        return(objectPath);
                                    
                    }
	    	    }
		    }
	    }
		
		return(objectPath);
	}
	
	public InputStream getImageStream( String path ) // a simple "name.ext" or full "../path/to/name.ext"
	{
	    InputStream return_value = null;
	    try
	    {   
	        ZipEntry entry = zip_file_.getEntry( path );
	        if ( entry != null )
	        {
	            return_value = zip_file_.getInputStream( entry );
	        }
	    }
	    catch (Exception e)
	    {
	        return_value = null;
	    }
	        
	    return return_value;
	}
	
	public boolean initFromZipFile( String full_path_name )	// asset path; the first 7 characters are dropped for the local copy's file name
	{
		boolean return_value = false;
		
		try
		{		
			final int ASSET_PREFIX_LENGTH = 7;
			String zip_file_name = full_path_name.substring( ASSET_PREFIX_LENGTH );

		    Context context = bfgManager.getBaseContext();	
            AssetManager am = context.getAssets();

	        InputStream in = am.open( full_path_name );
	        FileOutputStream out = context.openFileOutput( zip_file_name, Context.MODE_PRIVATE );
	        
	        byte[] buff = new byte[1024];
	        int read = 0;
	        while( ( read = in.read(buff) ) != -1 ) 
	        {
	            out.write( buff, 0, read );
	        }
	        
	        //let the output stream flush and close
	        in.close();
	        out.flush();
	        out.close();
	        
	        //open the local copy of the zip file
	        zip_file_ = new ZipFile( context.getFilesDir() + "/" + zip_file_name );
			
			return_value = true;
		}

		catch ( Exception e )
		{
			return_value = false;
		}
		return return_value;
	}
		
	public Hashtable<String, Object> objectFromJSONFile( String name )
	{
		String json = fileAsText( name );
		Hashtable<String, Object> obj = bfgSettings.readFromJSON( json , null );
		return(obj);
	}

	private ZipFile zip_file_;
}
