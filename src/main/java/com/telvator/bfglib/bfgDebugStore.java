package com.telvator.bfglib;

import android.util.Log;

import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class bfgDebugStore
{
    static final String TAG = "bfgDebugStore";
    
    protected static bfgDebugStore _instance = null;
    
    protected Set<String> consumableSKUs;
    
    protected bfgDebugStore()
    {
    }
    
    // cleanup()
    // return value: void
    // arguments: Nothing
    // desc: This method destroys the singleton instance of bfgDebugStore.
    public static void cleanup()
    {
        _instance = null;
    }
    
    public static boolean initialize()
    {
        cleanup();
        _instance = new bfgDebugStore();
        
        if ( _instance.initializeFromRawResource() == true )
        {
            return true;
        }
        else
        {
            cleanup();
            return false;
        }
    }
    
    public static bfgDebugStore sharedInstance()
    {
        if ( _instance == null )
        {
        }
        
        return _instance;
    }
    
    // do_consume()
    // return value: boolean -- "true" if consume succeeded; "false" if it failed
    // arguments: A string, specifying the SKU to be consumed.
    // desc: This method attempts to consume a purchased item, specified by SKU.  If successful, the purchased item
    //       is recorded as not purchased.
    public boolean do_consume( String skuToCheckFor )
    {
        // Log the consume action, showing "(null)" for a missing SKU.
        String status_sku = skuToCheckFor;
        if ( status_sku == null )
        {
            status_sku = "(null)";
        }
        Log.d( TAG, "Debug store attempting consume for SKU: " + status_sku );
        
        Hashtable<String, Object> productInfoForSKU = null;
        if ( _product_info_index != null )
        {
            productInfoForSKU = _product_info_index.get( skuToCheckFor );
        }
        
        if ( productInfoForSKU == null )
        {
            Log.d( TAG, "Consume operation failed: Unable to match SKU to product or purchase information." );
            return false;
        }
        
        // The SKU is definitely known to the debug store at this point.
        
        Object obj = productInfoForSKU.get( "purchased" );
        boolean already_purchased = (Boolean) obj;
        
        if ( already_purchased == false )
        {
            Log.d( TAG, "Consume operation failed: The product identified by the SKU has not been purchased." );
            return false;
        }
        
        obj = productInfoForSKU.get( "consumable" );
        boolean is_consumable = (Boolean) obj;
        
        if ( is_consumable == false )
        {
            Log.d( TAG, "Consume operation failed: The purchase identified by the SKU is not a consumable purchase." );
            return false;
        }
        
        productInfoForSKU.put( "purchased", false );
        Log.d( TAG, "Consume operation succeeded: The debug store has recorded the product as not purchased." );
        return true;
    }

    /**
     * do_purchase()
     * <p />
     * This method attempts to purchase a product, specified by SKU.  If successful, the product is recorded
     *   as purchased.  A product that is already recorded as purchased cannot be purchased again.
     * 
     * @param String skuToCheckFor - The SKU of the product that will be purchased.
     * @return boolean -- "true" if the purchase succeeded; "false" if it failed.
     */
    public boolean do_purchase( String skuToCheckFor )
    {
        // Log the purchase action, showing "(null)" for a missing SKU.
        String status_sku = skuToCheckFor;
        if ( status_sku == null )
        {
            status_sku = "(null)";
        }
        Log.d( TAG, "Debug store attempting purchase for SKU: " + status_sku );
        
        Hashtable<String, Object> productInfoForSKU = null;
        if ( _product_info_index != null )
        {
            productInfoForSKU = _product_info_index.get( skuToCheckFor );
        }
        
        if ( productInfoForSKU == null )
        {
            Log.d( TAG, "Purchase operation failed: Unable to match SKU to product or purchase information." );
            return false;
        }
        
        // The SKU is definitely known to the debug store at this point.
        
        Object obj = productInfoForSKU.get( "purchased" );
        boolean already_purchased = (Boolean) obj;
        
        if ( already_purchased == true )
        {
            Log.d( TAG, "Purchase operation failed: The product identified by the SKU has been purchased already." );
            return false;
        }
        
        productInfoForSKU.put( "purchased", true );
        Log.d( TAG, "Purchase operation succeeded: The debug store has recorded the product as purchased." );
        return true;
    }

    /**
     * get_acquire_product_info_fails()
     * <p />
     * This method returns a boolean value indicating whether acquireProductInfo should succeed or fail, according to the debug store settings.
     * 
     * @return boolean - "true" if acquireProductInfo should fail; "false" if it should succeed.
     */
    public boolean get_acquire_product_info_fails()
    {
        if ( _storeState != null )
        {
            Object obj = _storeState.get( "acquire_product_info_fails" );
            if ( obj != null )
            {
                return ( (Boolean) obj ).booleanValue();
            }
        }
        
        // Default case
        return false;
    }
    
    /**
     * get_begin_purchase_fails()
     * <p />
     * This method returns a boolean value indicating whether beginPurchase should succeed or fail, according to the debug store settings.
     * 
     * @return boolean - "true" if beginPurchase should fail; "false" if it should succeed.
     */
    public boolean get_begin_purchase_fails()
    {
        if ( _storeState != null )
        {
            Object obj = _storeState.get( "begin_purchase_fails" );
            if ( obj != null )
            {
                return ( (Boolean) obj ).booleanValue();
            }
        }
        
        // Default case
        return false;
    }
    
    /**
     * get_billing_init_fails()
     * <p />
     * This method returns a boolean value indicating whether billing init should succeed or fail, according to the debug store settings.
     * 
     * @return boolean - "true" if billing init should fail; "false" if it should succeed.
     */
    public boolean get_billing_init_fails()
    {
        if ( _storeState != null )
        {
            Object obj = _storeState.get( "billing_init_fails" );
            if ( obj != null )
            {
                return ( (Boolean) obj ).booleanValue();
            }
        }
        
        // Default case
        return false;
    }
    
    /**
     * get_can_start_purchase_fails()
     * <p />
     * This method returns a boolean value indicating whether canStartPurchase should succeed or fail, according to the debug store settings.
     * 
     * @return boolean - "true" if canStartPurchase should fail; "false" if it should succeed.
     */
    public boolean get_can_start_purchase_fails()
    {
        if ( _storeState != null )
        {
            Object obj = _storeState.get( "can_start_purchase_fails" );
            if ( obj != null )
            {
                return ( (Boolean) obj ).booleanValue();
            }
        }
        
        // Default case
        return false;
    }
    
    /**
     * get_complete_purchase_fails()
     * <p />
     * This method returns a boolean value indicating whether completePurchase should succeed or fail, according to the debug store settings.
     * 
     * @return boolean - "true" if completePurchase should fail; "false" if it should succeed.
     */
    public boolean get_complete_purchase_fails()
    {
        if ( _storeState != null )
        {
            Object obj = _storeState.get( "complete_purchase_fails" );
            if ( obj != null )
            {
                return ( (Boolean) obj ).booleanValue();
            }
        }
        
        // Default case
        return false;
    }
    
    /**
     * get_consume_purchase_fails()
     * <p />
     * This method returns a boolean value indicating whether consumePurchase should succeed or fail, according to the debug store settings.
     * 
     * @return boolean - "true" if consumePurchase should fail; "false" if it should succeed.
     */
    public boolean get_consume_purchase_fails()
    {
        if ( _storeState != null )
        {
            Object obj = _storeState.get( "consume_purchase_fails" );
            if ( obj != null )
            {
                return ((Boolean) obj).booleanValue();
            }
        }
        
        // Default case
        return false;
    }

    /**
     * get_product_information()
     * <p />
     * This method returns an ArrayList of bfgDebugStoreProductInfo objects, one for each product identified by the list
     *   of skus.
     * 
     * @param List<String> skus - A List containing one or more product SKUs whose product information will be returned.
     * @return List<bfgDebugStoreProductInfo> -- Contains one object, filled in with the product information,
     *         for each known product (specified by SKU) in the argument.
     */
    public List<bfgDebugStoreProductInfo> get_product_information( List<String> skus )
    {
        // Prepare the output product array.
        List<bfgDebugStoreProductInfo> products = new ArrayList<bfgDebugStoreProductInfo>();

        // Return the empty product array for null or empty sku lists.
        if ( skus == null || skus.isEmpty() )
        {
            return products;
        }
        
        // Return the empty product array if the list of known products is empty.
        if ( _product_info_index == null || _product_info_index.isEmpty() )
        {
            return products;
        }
        
        for ( String sku : skus )
        {
            Hashtable<String, Object> aProduct = _product_info_index.get( sku );
            if ( aProduct != null )
            {                
                double price_value = ( ( Double ) aProduct.get( "price" ) ).doubleValue();
                double price_micros_value = ( ( Double ) aProduct.get( "price_micros" ) ).doubleValue();
                String currency_string = (String) aProduct.get( "currency" );
                String productTitle = (String) aProduct.get( "title" );
                String productDescription = (String) aProduct.get( "description" );
                
                // Product type (consumable or not).
                boolean consumable_flag = (Boolean) aProduct.get( "consumable" );            
                
                bfgDebugStoreProductInfo productInfo = new bfgDebugStoreProductInfo(
                        sku ,
                        price_value ,
                        price_micros_value ,
                        currency_string ,
                        productTitle ,
                        productDescription ,
                        consumable_flag 
                    );
                
                // Add to the set of products to return.
                products.add( productInfo );
            }
            else
            {
                continue;
            }
        }
        
        // All records have been processed; return the set:
        return products;
    }

    /**
     * get_purchased_product_skus()
     * <p />
     * This method filters the given list of product SKUs, returning a list containing only those products that have been purchased.
     * SKUs that are unknown to the debug store are ignored.  The returned list is always a subset of the given SKUs.
     * 
     * @param List<String> list of product SKUs
     * @return List<String> containing only the SKUs of products that have been purchased.
     */
    public List<String> get_purchased_product_skus( List<String> productSkuList )
    {
        List<String> purchased_skus = new ArrayList<String>();
        
        if ( productSkuList == null )
        {
            Log.d( TAG , "Warning: Debug store attempting to match purchased products against a null SKU list" );
            return purchased_skus;
        }
        
        if ( productSkuList.isEmpty() )
        {
            Log.d( TAG, "Warning: Debug store attempting to match purchased products against an empty SKU list" );
            return purchased_skus;
        }
        
        // If there isn't any product information in the debug store, obviously nothing is purchased.
        if ( _product_info_index == null )
        {
            Log.d( TAG , "Warning: Debug store seeking purchased products, but no product information is available." );
            return purchased_skus;
        }
        if ( _product_info_index.isEmpty() )
        {
            Log.d( TAG , "Warning: Debug store seeking purchased products, but internal product information table is empty." );
            return purchased_skus;
        }
        
        for ( String sku : productSkuList )
        {
            // Attempt to find the product information for the SKU under consideration.
            Hashtable<String, Object> aProduct = _product_info_index.get( sku );
            if ( aProduct == null )
            {
                // Given a SKU that the product info has no record of.
                Log.d( TAG, "Debug store found no information for product SKU: " + sku );
                continue;
            }
            
            if ( ((Boolean) aProduct.get( "purchased" )).booleanValue() == true )
            {
                Log.d( TAG, "Debug store found purchased product: " + sku );
                purchased_skus.add( sku );
                continue;
            }
            else
            {
                Log.d( TAG, "Debug store found not-purchased product: " + sku );
                continue;
            }
        }
        
        return purchased_skus;
    }

    /**
     * get_restore_purchase_fails()
     * <p />
     * This method returns a boolean value indicating whether restoring purchases should succeed or fail, according to the debug store settings.
     * 
     * @return boolean - "true" if restoring purchases should fail; "false" if it should succeed.
     */
    public boolean get_restore_purchase_fails()
    {
        if ( _storeState != null )
        {
            Object obj = _storeState.get( "restore_purchase_fails" );
            if ( obj != null )
            {
                return ( (Boolean) obj ).booleanValue();
            }
        }
        
        // Default case
        return false;
    }

    /*****************************************************************************
     ******************************************************************************
     ******************************************************************************
     *                                                                            *
     *                      Protected class data and methods.                     *
     *                                                                            *
     ******************************************************************************
     ******************************************************************************
     *****************************************************************************/
    protected Hashtable<String, Object> _storeState = null;
    
    Vector<Object> _product_info_vector = null;
    Hashtable<String, Hashtable<String, Object>> _product_info_index = new Hashtable<String, Hashtable<String, Object>>();
    
    protected boolean initializeFromRawResource()
    {
        _storeState = bfgUtils.getJSONObjectFromRes( "bfg_debugstore_settings" );
        
        if ( _storeState == null )
        {
            Log.d( TAG , "Debug store initialization failed to parse bfg_debugstore_settings.json.  Verify that this file is valid and present in res/raw." );
            return false;
        }
        
        // Extract the master list of product information as a vector and index it by SKU.
        _product_info_vector = (Vector<Object>)_storeState.get( "product_info" );
        if ( _product_info_vector == null )
        {
            Log.d( TAG , "Warning: Debug store initialization did not find any valid product information records." );
        }
        else
        {
            for ( Object obj : _product_info_vector )
            {
                if ( obj == null )
                {
                    Log.d( TAG , "Warning: Debug store initialization found a NULL product record." );
                    continue;
                }
                Hashtable<String, Object> item_hashtable = (Hashtable<String, Object>) obj;
                
                // Ensure that the 'sku' tag is present.
                String objSku = (String) item_hashtable.get( "sku" );
                if ( objSku == null )
                {
                    Log.d( TAG , "Warning: Debug store initialization found a product record with no valid SKU definition." );
                    continue;
                }
                if ( objSku.equals( "" )  )
                {
                    Log.d( TAG , "Warning: Debug store initialization found a product record with an empty SKU definition" );
                    continue;
                }

                Log.d( TAG , "Debug store initialization found a product definition with SKU: " + objSku );
                
                _product_info_index.put( objSku, item_hashtable );
            }
        }
        
        return true;
    }
}
