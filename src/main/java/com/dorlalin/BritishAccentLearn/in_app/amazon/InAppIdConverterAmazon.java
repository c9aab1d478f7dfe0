/*
 * Two-way lookup between web item ids (map keys) and Amazon SKUs (map values), over a read-only
 * view of the given map.
 */
package com.dorlalin.BritishAccentLearn.in_app.amazon;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class InAppIdConverterAmazon
{
    private final Map<String, String> mAmazSkuById;

    public InAppIdConverterAmazon(Map<String, String> pPurchMap)
    {
        mAmazSkuById = Collections.unmodifiableMap(pPurchMap);
    }

    public String getSkuById(String id)
    {
        return mAmazSkuById.get(id);
    }

    public String getIdBySku(String sku)
    {
        // Linear scan that returns the first id whose SKU matches, or null when none does.
        for (Map.Entry<String, String> entry : mAmazSkuById.entrySet())
        {
            if (entry.getValue().equals(sku))
            {
                return entry.getKey();
            }
        }

        return null;
    }

    public Collection<String> getSkus()
    {
        return mAmazSkuById.values();
    }
}
