/*
 * Turns nodes of a parsed XML server response into SDK settings: ad configs, ad provider configs,
 * zone offers and rewards, host URLs, timeouts, tracked actions and the welcome message. Each
 * public static method takes a DOM Document, Node or NodeList that the caller has already located.
 * It then returns the parsed result or writes it into a shared ResponseValues object or into
 * FuseServer. All attribute reads go through the private AttributeParser, which turns a missing or
 * empty attribute into a caller-given default and logs a warning instead of throwing on unparsable
 * numbers. Several methods catch per-entry failures, log them and skip the entry, so callers get
 * fewer items rather than an exception.
 */
package com.peltabex.mediation.api;

import com.peltabex.mediation.OfferObject;
import com.peltabex.mediation.OfferType;
import com.peltabex.mediation.RewardedObject;
import com.peltabex.mediation.ads.APIVersion;
import com.peltabex.mediation.api.model.AdConfig;
import com.peltabex.mediation.api.model.AdProviderConfig;
import com.peltabex.mediation.fuseapi.FuseAPI;
import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.util.ActionType;
import com.peltabex.mediation.util.FuseServer;
import com.peltabex.mediation.util.ResponseValues;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLParser {
    
    private final static String TAG = "XMLParser";
    
    /**
     * Builds one AdConfig from an ad action element. Its "t" attribute becomes the type (0 when
     * absent or unparsable) and every other attribute goes into the values map. Child elements
     * then add or overwrite entries by name, so a child named like an attribute replaces that
     * attribute's value.
     */
    private static AdConfig parseAdConfig(Node adActionNode) {
        AttributeParser globalAttributes = new AttributeParser(adActionNode.getAttributes());
        AdConfig adConfig = new AdConfig();
        adConfig.type = globalAttributes.getInt("t", 0);
        // Passing "t" as the excluded key keeps the type out of the values map.
        adConfig.values = globalAttributes.toHashMap("t");

        NodeList attributeNodes = adActionNode.getChildNodes();
        for (int j=0;j<attributeNodes.getLength();j++) {
            Node attributeNode = attributeNodes.item(j);
            String attrName = attributeNode.getNodeName();
            // Each beacon child is stored under "beacon-" plus its type attribute, so type "click"
            // gives key "beacon-click". A beacon with no type attribute gives "beacon-null"
            // through string concatenation, and repeated types keep only the last text.
            if (attrName.equals("beacons")) {
                NodeList beaconNodes = attributeNode.getChildNodes();
                for (int k=0;k<beaconNodes.getLength();k++) {
                    Node beaconNode = beaconNodes.item(k);
                    AttributeParser attributeParser = new AttributeParser(beaconNode.getAttributes());
                    String type = attributeParser.getString("type");
                    String text = beaconNode.getTextContent();
                    adConfig.values.put("beacon-" + type, text);
                }
            } else if (attrName.equals("endcard")) {
                NodeList endcardNodes = attributeNode.getChildNodes();
                for (int k=0;k<endcardNodes.getLength();k++) {
                    Node endcardNode = endcardNodes.item(k);
                    if (endcardNode.getNodeName().equals("script")) {
                        adConfig.values.put("endcard_script", endcardNode.getTextContent());
                    }
                }
            } else {
                // Any other child is stored by its node name with its full text content.
                String text = attributeNode.getTextContent();
                adConfig.values.put(attrName, text);
            }
        }
        
        return adConfig;
    }
    

    /**
     * Parses each node in order. A node that throws is logged and left out, so the returned array,
     * possibly empty, can be shorter than the input.
     */
    public static AdConfig[] parseAdConfigs(NodeList root) {
        ArrayList<AdConfig> adConfigs = new ArrayList();
        
        for(int i=0;i<root.getLength();i++) {
            Node adActionNode = root.item(i);
            
            try {
                AdConfig adConfig = parseAdConfig(adActionNode);
                adConfigs.add(adConfig);
            } catch (Exception ex) {
                // No info for error log
                FuseLog.w(TAG, "Could not parse an ad config");
            }
            
        }
        return adConfigs.toArray(new AdConfig[adConfigs.size()]);
    }

    /**
     * Builds a provider config for every child named "p" in any letter case and ignores all other
     * nodes. A provider that throws while parsing is logged and skipped. A failure outside that
     * per-node step, such as a null list, makes the method return null instead of an array.
     */
    public static AdProviderConfig[] parseAdProviderConfig(NodeList root) {
        AdProviderConfig[] adProviderConfigs = null;
        try {
            ArrayList<AdProviderConfig> adProviderConfigArray = new ArrayList();

            for(int i=0;i<root.getLength();i++) {
                Node adProviderNode = root.item(i);
                if (adProviderNode.getNodeName().equalsIgnoreCase("p")) {

                    try {
                        AdProviderConfig adProviderConfig = new AdProviderConfig();

                        AttributeParser globalAttributes = new AttributeParser(adProviderNode.getAttributes());
                        adProviderConfig.id = globalAttributes.getInt("id", 0);
                        adProviderConfig.className = globalAttributes.getString("class");
                        // Boolean flags are true only when the attribute is exactly "1". An absent
                        // or empty attribute falls back to false unless another default is passed,
                        // and any other text gives false.
                        adProviderConfig.isEnabled = globalAttributes.getBoolean("enabled");
                        adProviderConfig.isFuseAd = globalAttributes.getBoolean("fusead");
                        adProviderConfig.isLoggingEnabled = globalAttributes.getBoolean("log");
                        adProviderConfig.isMRaid = globalAttributes.getBoolean("mraid");
                        adProviderConfig.isServerToServer = globalAttributes.getBoolean("s2s");
                        adProviderConfig.isVast = globalAttributes.getBoolean("vast");
                        adProviderConfig.isVideo = globalAttributes.getBoolean("video");
                        adProviderConfig.timeout = globalAttributes.getInt("timeout", 0);
                        adProviderConfig.isRewarded = globalAttributes.getBoolean("rewarded");
                        adProviderConfig.isRTN = globalAttributes.getBoolean("rtn");
                        // Rotate mode defaults to 1 rather than 0 when the attribute is missing,
                        // empty or unparsable.
                        adProviderConfig.rotateMode = globalAttributes.getInt("rotate", 1);
                        adProviderConfig.closeButtonDelay = globalAttributes.getInt("cb_ms", 0);
                        adProviderConfig.returnToInterstitial = globalAttributes.getBoolean("rti");
                        adProviderConfig.rewardTimer = globalAttributes.getInt("reward_timer", 0);
                        adProviderConfig.maxVastFileSize = globalAttributes.getString("max_size");
                        adProviderConfig.shouldValidateSchema = globalAttributes.getBoolean("validate_xml", false);
                        adProviderConfig.backgroundColor = globalAttributes.getInt("bgc", 0);
                        // Preloading is on unless the "pl" attribute is present and not "1".
                        adProviderConfig.shouldPreload = globalAttributes.getBoolean("pl", true);
                        adProviderConfig.mediaType = globalAttributes.getInt("ad_type", 0);
                        // Parse timeout attributes, if existing
                        adProviderConfig.showAdTimeout = globalAttributes.getInt("showad_to", 750);
                        // Timeout defaults rise as 750, 1500 and 2250 ms for showing, preloading
                        // and other loading.
                        adProviderConfig.preloadAdTimeout = globalAttributes.getInt("checkad_to", 1500);
                        adProviderConfig.otherLoadingTimeout = globalAttributes.getInt("default_to", 2250);
                        // Base url
                        adProviderConfig.baseUrl = globalAttributes.getString("baseurl");

                        // adapter version
                        adProviderConfig.minimumAdapterVersion = globalAttributes.getAPIVersion("min_ver");
                        // Like the minimum, this stays null when the attribute is absent, empty or
                        // fails to parse.
                        adProviderConfig.maximumAdapterVersion = globalAttributes.getAPIVersion("max_ver");
                        // Both blacklists are comma-separated version lists that become null as a
                        // whole if any entry fails to parse.
                        adProviderConfig.blacklistedProviderVersions = globalAttributes.getAPIVersions("pbl");
                        adProviderConfig.blacklistedAdapterVersions = globalAttributes.getAPIVersions("abl");
                        
                        // Provider IDs
                        HashMap<String, String> providerIds = new HashMap();
                        // Only children named "ids" are read. Each of their children maps its name
                        // attribute to its text, and a repeated name keeps the last value.
                        NodeList adProviderNodes = adProviderNode.getChildNodes();
                        for (int j=0;j<adProviderNodes.getLength();j++) {
                            Node providerNode = adProviderNodes.item(j);
                            if (providerNode.getNodeName().equalsIgnoreCase("ids")) {
                                NodeList idNodes = providerNode.getChildNodes();
                                for (int k=0;k<idNodes.getLength();k++) {
                                    Node idNode = idNodes.item(k);
                                    AttributeParser idAttributes = new AttributeParser(idNode.getAttributes());
                                    String idName = idAttributes.getString("name");
                                    String idValue = idNode.getTextContent();
                                    providerIds.put(idName, idValue);
                                }
                            }
                        }
                        
                        adProviderConfig.providerIds = providerIds;

                        adProviderConfigArray.add(adProviderConfig);
                    } catch (Exception ex) {
                        FuseLog.e(TAG, "Could not parse an ad provider config: " + adProviderNode, ex);
                    }
                }
            }

            adProviderConfigs = adProviderConfigArray.toArray(new AdProviderConfig[adProviderConfigArray.size()]);
        } catch (Exception ex) {
            FuseLog.e(TAG, "Could not parse ANY ad provider configs: " + root, ex);
        }
        
        return adProviderConfigs;
    }

    /**
     * Writes the request and show timeouts from the first node's "global_to" attribute into
     * values. A null or empty list leaves values untouched.
     */
    public static void parseAdProviders(NodeList root, ResponseValues values) {
        // Get timeouts for requesting/showing the ad
        
        if (root==null || root.getLength()==0) {
            return;
        }

        Node adProviderAttributesNode = root.item(0);
        AttributeParser parser = new AttributeParser(adProviderAttributesNode.getAttributes());
        // Both timeouts read the same key, so when it is present they receive the same number.
        // They differ only when it is missing, empty or unparsable, falling back to 10000 and
        // 2000.
        int timeoutForRequesting = parser.getInt("global_to", 10000);
        int timeoutForShowing = parser.getInt("global_to", 2000);

        values.preloadAdTimeout = timeoutForRequesting;
        values.showAdTimeout = timeoutForShowing;
        
    }

    /**
     * Reads "ad_bodies_ms" from the document's first child and returns defaultValue when the
     * attribute is missing, empty or not an integer.
     */
    public static int parseFetchAdBodiesDelay(Document responseDocument, int defaultValue) {
        Node root = responseDocument.getFirstChild();
        AttributeParser parser = new AttributeParser(root.getAttributes());
        
        return parser.getInt("ad_bodies_ms", defaultValue);
    }

    /**
     * Routes each child's name/value attribute pair to the FuseServer setter for "api",
     * "analytics", "ads", "data" or "games". Names outside that set are ignored.
     */
    public static void parseHostURLs(Node root) {
        NodeList hosts = root.getChildNodes();
        for (int i=0;i<hosts.getLength();i++) {
            Node hostNode = hosts.item(i);
            AttributeParser hostAtr = new AttributeParser(hostNode.getAttributes());
            String hostName = hostAtr.getString("name");
            String url = hostAtr.getString("value");

            // A missing or empty name, or a missing value, skips the entry, but an empty value is
            // still passed on to the setter.
            if (hostName == null || hostName.length() == 0 || url == null) {
                continue;
            }
            
            if (hostName.equals("api")) {
                FuseServer.setApiHost(url);
            } else if (hostName.equals("analytics")) {
                FuseServer.setAnalyticsHost(url);
            } else if (hostName.equals("ads")) {
                FuseServer.setAdsHost(url);
            } else if (hostName.equals("data")) {
                FuseServer.setDataHost(url);
            } else if (hostName.equals("games")) {
                FuseServer.setGamesHost(url);
            }
        }
    }

    /**
     * Takes the first "welcome" and "latest" elements anywhere in the document. Any exception is
     * logged and turned into a null return, including the one raised when an element is missing
     * and item(0) gives null.
     */
    public static WelcomeMessage parseWelcomeMessage(Document responseDocument) {
        try {
            Node welcomeNode = responseDocument.getElementsByTagName("welcome").item(0);
            String message = welcomeNode.getTextContent();
            Node latestVersionNode = responseDocument.getElementsByTagName("latest").item(0);
            APIVersion latestVersion = new APIVersion(latestVersionNode.getTextContent());
            return new WelcomeMessage(message, latestVersion);
        } catch (Exception ex) {
            FuseLog.w(TAG, "Could not parse welcome message", ex);
            return null;
        }
    }

    /**
     * Expects zone_offers, then one wrapper, then zone elements whose first child is the offer. An
     * empty list stores an empty array. A zone_offers element without children returns without
     * touching values.zoneOffers, which keeps whatever it held before.
     */
    public static void parseZoneOffers(ResponseValues values, NodeList root) {

        // 3. Zone offers
        // <zone_offers>
        if(root.getLength() < 1) {
            values.zoneOffers = new OfferObject[0];
            return;
        }

        // Since it is possible that there are no offers in a zone, we have to check for child nodes
        Node zoneOffersNode = root.item(0);
        if(!zoneOffersNode.hasChildNodes())
            return;

        // Zones are read only from the first child of zone_offers, so any further wrappers are
        // ignored.
        NodeList zoneNodes = zoneOffersNode.getFirstChild().getChildNodes();
        ArrayList<OfferObject> zoneOffers = new ArrayList(zoneNodes.getLength());

        for (int i=0;i<zoneNodes.getLength();i++) {
            Node zoneNode = zoneNodes.item(i);

            // If the node has no children it cannot have an offer
            if(!zoneNode.hasChildNodes())
                continue;

            // The zone's numeric "id" goes to adZoneID (-1 when missing) and its "zone_id" string
            // goes to zoneName.
            AttributeParser zoneIteratorDoc = new AttributeParser(zoneNode.getAttributes());
            int adZoneId = zoneIteratorDoc.getInt("id", -1);
            String zoneid = zoneIteratorDoc.getString("zone_id");

            //<offer>
            Node offer = zoneNode.getFirstChild();

            // Only the zone's first child is read as the offer; any further children are ignored.
            AttributeParser offerValues = new AttributeParser(offer.getAttributes());

            OfferObject computedOffer = new OfferObject();

            //Initialize offer
            computedOffer.id = offerValues.getInt("offer_id", -1);
            computedOffer.adZoneID = adZoneId;
            computedOffer.zoneName = zoneid;
            computedOffer.contentId = offerValues.getInt("content_id", -1);
            // An absent or unparsable type passes -1 to OfferType.getType.
            computedOffer.type = OfferType.getType(offerValues.getInt("type", -1));
            computedOffer.itemId = offerValues.getString("bundle_id");
            computedOffer.itemName = offerValues.getString("item");
            computedOffer.purchasePrice = offerValues.getFloat("price", 0f);
            computedOffer.purchaseCurrency = offerValues.getString("currency");
            computedOffer.itemQuantity = offerValues.getInt("itemQty", 0);
            computedOffer.vg_virtualGoodID = offerValues.getInt("virtualgoodID", -1);
            computedOffer.vg_currencyID = offerValues.getInt("currencyID", -1);
            // Dates arrive as seconds and are scaled to milliseconds in long arithmetic, so
            // start_date 1500 becomes Date(1500000). A missing date gives 0, the epoch.
            computedOffer.startTime = new Date(offerValues.getLong("start_date", 0) * 1000);
            computedOffer.endTime = new Date(offerValues.getLong("end_date", 0) * 1000);
            computedOffer.t = offerValues.getInt("t", -1);


            //<script>
            NodeList offerNodes = offer.getChildNodes();
            // A later script or metadata child overwrites an earlier one, and other children are
            // ignored.
            for(int j = 0; j < offerNodes.getLength(); j++ ) {
                Node offerNode = offerNodes.item(j);
                if(offerNode != null && offerNode.getNodeName().equals("script"))
                    computedOffer.offerHtml = offerNode.getTextContent();
                else if(offerNode != null && offerNode.getNodeName().equals("metadata"))
                    computedOffer.metadata = offerNode.getTextContent();
            }

            zoneOffers.add(computedOffer);
            FuseLog.v("OfferObject","Loaded OfferObject for zone: " + computedOffer.zoneName);
        }
        
        values.zoneOffers = zoneOffers.toArray(new OfferObject[zoneOffers.size()]);

    }

    /**
     * Expects zone_rewards, then one wrapper, then reward elements. Both an empty list and a
     * zone_rewards element without children store an empty array, unlike parseZoneOffers, which
     * can leave the old value.
     */
    public static void parseZoneRewards(ResponseValues values, NodeList root) {

        // 4. Rewarded video
        // <zone_rewards>

        if(root.getLength() < 1)
        {
            values.zoneRewards = new RewardedObject[0];
            return;
        }

        //Rewarded videos are stored in a single list <zone_reward>
        Node zoneReward = root.item(0);
        NodeList videoNodes = null;
        if (zoneReward.hasChildNodes())
            videoNodes = zoneReward.getChildNodes().item(0).getChildNodes();

        if(videoNodes == null)
        {
            values.zoneRewards = new RewardedObject[0];
            return;
        }

        ArrayList<RewardedObject> rewardedObjects = new ArrayList<RewardedObject>(videoNodes.getLength());
        // No exception is caught here, so one reward that makes parsing throw aborts the whole
        // method before values.zoneRewards is set.
        for (int i=0;i<videoNodes.getLength();i++) {
            Node videoNode = videoNodes.item(i);
            //<reward>
            AttributeParser videoAttributes = new AttributeParser(videoNode.getAttributes());
            RewardedObject objectFromNode = new RewardedObject();

            objectFromNode.offerId = videoAttributes.getInt("offer_id", -1);
            objectFromNode.zoneName = videoAttributes.getString("zone_id");
            objectFromNode.zoneId = videoAttributes.getInt("id", -1);
            objectFromNode.itemId = videoAttributes.getInt("item_id", -1);
            objectFromNode.rewardItem = videoAttributes.getString("reward");
            objectFromNode.rewardAmount = videoAttributes.getInt("amount", 0);


            //<pre_roll>
            NodeList attributeNodes = videoNode.getChildNodes();
            for (int j=0;j<attributeNodes.getLength();j++) {

                Node attributeNode = attributeNodes.item(j);
                String attrName = attributeNode.getNodeName();
                if (attrName.equals("pre_roll")) {
                    String text = attributeNode.getTextContent();
                    objectFromNode.preRollMessage = text;
                    //<post_roll>
                } else if (attrName.equals("post_roll")) {
                    String text = attributeNode.getTextContent();
                    objectFromNode.postRollMessage = text;
                    //<pre_roll_script>
                } else if (attrName.equals("pre_roll_script")) {
                    String text = attributeNode.getTextContent();
                    objectFromNode.richMediaPrerollScript = text;
                    //<post_roll_script>
                } else if (attrName.equals("post_roll_script")) {
                    String text = attributeNode.getTextContent();
                    objectFromNode.richMediaPostrollScript = text;
                }
            }

            // A reward is kept only when it has both roll messages, a reward name, non-negative
            // offer, zone and item ids, and a positive amount; the scripts are optional. Missing
            // ids default to -1 and a missing amount to 0, so omitting any of them rejects the
            // reward, as does amount="0".
            boolean isValid = (objectFromNode.postRollMessage != null &&
                               objectFromNode.preRollMessage != null &&
                               objectFromNode.rewardItem != null &&
                               objectFromNode.offerId >= 0 &&
                               objectFromNode.zoneId >= 0 &&
                               objectFromNode.itemId >= 0 &&
                               objectFromNode.rewardAmount > 0);
            if(isValid) {
                rewardedObjects.add(objectFromNode);
                FuseLog.v("RewardedObject", "Loaded RewardedObject: " + objectFromNode);
            }
            else {
                FuseLog.d("RewardedObject","Rejected rewarded object: " + objectFromNode);
            }
        }
        values.zoneRewards = rewardedObjects.toArray(new RewardedObject[0]);
    }

    /**
     * Gives typed read access to one element's attributes. A missing or empty attribute returns
     * the caller's default, and an unparsable number logs a warning and also returns the default.
     */
    private static class AttributeParser {

        private final NamedNodeMap attributes;

        public AttributeParser(NamedNodeMap attributes) {
            this.attributes = attributes;
        }

        /**
         * Returns null when the attribute is missing or empty, or when building the APIVersion
         * throws.
         */
        public APIVersion getAPIVersion(String key) {
            APIVersion result = null;
            try {
                String data = getString(key);
                if (data!=null && data.length()>0) {
                    result = new APIVersion(data);
                }
            } catch (Exception ex) {
                FuseLog.w(TAG, "Problem parsing api version: " + key, ex);
            }
            return result;
        }

        /**
         * Splits on commas without trimming and builds a version from every piece. If any piece
         * throws, the partly built list is discarded and null is returned, so callers never see a
         * partial list.
         */
        public ArrayList<APIVersion> getAPIVersions(String key) {
            ArrayList<APIVersion> result = null;
            try {
                String data = getString(key);
                if (data!=null && data.length()>0) {
                    String[] versionStrings = data.split(",");
                    result = new ArrayList();
                    for(String versionString : versionStrings) {
                        APIVersion version = new APIVersion(versionString);
                        result.add(version);
                    }
                }
            } catch (Exception ex) {
                FuseLog.w(TAG, "Problem parsing api version list: " + key, ex);
                result = null;
            }
            return result;
        }

        public boolean getBoolean(String key) {
            return getBoolean(key, false);
        }
        
        /**
         * Only the exact text "1" is true, so "true" or "yes" read as false. An absent or empty
         * attribute gives defValue.
         */
        public boolean getBoolean(String key, boolean defValue) {
            String stringVal = getString(key);
            if (stringVal==null || stringVal.equals("")) {
                return defValue;
            }
            return stringVal.equals("1");
        }

        /**
         * Follows the same rules as getInt but parses with Float.parseFloat.
         */
        public float getFloat(String key, float defValue) {
            try {
                String str = getString(key);
                if (str!=null && !str.equals("")) {
                    return Float.parseFloat(str);
                }
            } catch (Exception ex) {
                FuseLog.w(TAG, "Could not parse value: " + key);
            }
            return defValue;
        }

        /**
         * For example, "42" gives 42. Both "abc" and an overflowing "3000000000" throw inside the
         * parse, log a warning and give defValue. An absent or empty attribute gives defValue
         * without logging.
         */
        public int getInt(String key, int defValue) {
            try {
                String str = getString(key);
                if (str!=null && !str.equals("")) {
                    return Integer.parseInt(str);
                }
            } catch (Exception ex) {
                FuseLog.w(TAG, "Could not parse value: " + key);
            }
            return defValue;
        }

        /**
         * Follows the same rules as getInt but with the long range, which is what lets
         * second-based timestamps fit.
         */
        public long getLong(String key, long defValue) {
            try {
                String str = getString(key);
                if (str!=null && !str.equals("")) {
                    return Long.parseLong(str);
                }
            } catch (Exception ex) {
                FuseLog.w(TAG, "Could not parse value: " + key);
            }
            return defValue;
        }

        /**
         * Returns null when the attribute is absent; every typed getter builds on this.
         */
        public String getString(String key) {
            Node node = attributes.getNamedItem(key);
            return (node!=null ? node.getTextContent() : null);
        }
        
        /**
         * Copies every attribute into a new map, skipping only the one named offsetKey.
         */
        public HashMap<String, String> toHashMap(String offsetKey) {
            HashMap<String, String> hashMap = new HashMap();
            for (int i=0;i<attributes.getLength();i++) {
                Node node = attributes.item(i);
                if (node.getNodeName().equals(offsetKey)) {
                    continue;
                }
                hashMap.put(node.getNodeName(), node.getTextContent());
            }
            return hashMap;
        }
    }

    /**
     * Measures wall-clock milliseconds since startTime and reports them together with the "et_ms"
     * figure from the document's first child. When that attribute is missing, unparsable or
     * negative, nothing is reported.
     */
    public static void reportResponseTime(ActionType type, Document responseDocument, Date startTime) {

        long timeElapsed =  new Date().getTime() - startTime.getTime();

        Node root = responseDocument.getFirstChild();
        AttributeParser valueGetter = new AttributeParser(root.getAttributes());
        float requestTime = valueGetter.getFloat("et_ms", -1.0f);
        if( requestTime < 0 )
            return;

        FuseAPI.reportResponseTime(type, timeElapsed, requestTime);
    }


    /**
     * Maps each node's "id" to whether its "enabled" attribute is exactly "1". Nodes with a
     * missing, unparsable or negative id are skipped, and a repeated id keeps the last flag.
     */
    public static HashMap<Integer, Boolean> parseActionConfigs(NodeList configs) {

        HashMap<Integer, Boolean> result = new HashMap<Integer, Boolean>();

        for(int i = 0; i < configs.getLength();i++ ) {
            Node actionNode = configs.item(i);

            AttributeParser attributeParser = new AttributeParser(actionNode.getAttributes());
            Integer id = attributeParser.getInt("id", -1);
            Boolean enabled = attributeParser.getBoolean("enabled");

            if(id >= 0 )
                result.put(id,enabled);
        }

        return result;
    }


    /**
     * Turns the comma-separated "rta" attribute into ActionTypes via getActionTypeByCode. Pieces
     * that are not plain integers, including ones padded with spaces such as " 5", are logged and
     * skipped, so "3,x,5" yields two entries. A missing rta leaves values unchanged, while an
     * empty one yields an empty array.
     */
    public static void parseActionResponseTimeTracking(Node actionResponseTimesNode, ResponseValues values) {

        AttributeParser attributeParser = new AttributeParser(actionResponseTimesNode.getAttributes());
        String rta = attributeParser.getString("rta");
        if (rta != null) {
            String[] rta_action_ids = rta.split(",");

            ArrayList<ActionType> parsedRTAActionTypes = new ArrayList<ActionType>();
            for (String actionId : rta_action_ids) {
                try {
                    parsedRTAActionTypes.add(ActionType.getActionTypeByCode(Integer.parseInt(actionId)));
                } catch (NumberFormatException e) {
                    FuseLog.w(TAG, "Could not parse id for response time tracking: " +actionId);
                }
            }
            values.reportResponseTimeActions= parsedRTAActionTypes.toArray(new ActionType[parsedRTAActionTypes.size()]);
        }
    }
}
