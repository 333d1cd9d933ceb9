// Stand-in for WebSphere's com.ibm.websphere.rsadapter.GenericDataStoreHelper, which can't be had
// here. Not product code: only the constructor the driver's WebsphereDataStoreHelper calls.
package com.ibm.websphere.rsadapter;

import java.util.Properties;

public class GenericDataStoreHelper {
    public GenericDataStoreHelper(Properties props) {
    }
}
