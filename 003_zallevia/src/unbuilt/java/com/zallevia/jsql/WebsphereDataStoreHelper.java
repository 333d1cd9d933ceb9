/*
 * Adapts the driver to WebSphere's generic data store helper. The constructor hands the properties
 * to GenericDataStoreHelper, and getMetaData reports catalog support enabled. Extended for-update,
 * type maps, Kerberos, multiple partitions, read-only and select-for-update are reported as off.
 */
package com.zallevia.jsql;

import com.ibm.websphere.rsadapter.DataStoreHelperMetaData;
import com.ibm.websphere.rsadapter.GenericDataStoreHelper;

import java.util.Properties;

public class WebsphereDataStoreHelper extends GenericDataStoreHelper
{
  public WebsphereDataStoreHelper(Properties props)
  {
    super(props);
  }

  public DataStoreHelperMetaData getMetaData()
  {
    DataStoreHelperMetaData metaData = new DataStoreHelperMetaData();
    metaData.setGetCatalogSupport(true);
    metaData.setExtendedForUpdateSupport(false);
    metaData.setGetTypeMapSupport(false);
    metaData.setKerberosSupport(false);
    metaData.setMultiplePartitionDBSupport(false);
    metaData.setReadOnlySupport(false);
    metaData.setSelectForUpdateSupport(false);

    return metaData;
  }
}
