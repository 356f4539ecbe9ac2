package com.callazo.green.core.upgrade.sr12.step;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.upgrade.Step;

public class InsertVersionTableProductKey implements Step
{
    @Override
    public void execute()
    {
        // This will set the product key to the current in the VERSION table if we're upgrading database sourced from
        // different but compatible product.
        try
        {
            // The product key is written only when the database's product name equals this
            // distribution's name.
            String productName = CoreDatabaseServer.getCoreDB().getProductName();
            if(productName.equals(CJProduct.getDistName()))
                CoreDatabaseServer.setCurrentDbProduct();
        }
        catch(Exception e)
        {
            //swallow, but log fault.
            CJProduct.logFault("Error setting product key during upgrade", e);
        }
    }
}
