/*
 * Gives WebSphere's generic data store helper a fixed capability description: catalog, Kerberos
 * and read-only support are on, while type maps, partitions and the update-locking options are
 * off.
 */
package com.zallevia.jsql;

import com.ibm.websphere.rsadapter.DataStoreHelperMetaData;
import com.ibm.websphere.rsadapter.GenericDataStoreHelper;

import java.util.Properties;

public class WebsphereDataStoreHelper extends GenericDataStoreHelper {
  public WebsphereDataStoreHelper(Properties eProps) {
    super(eProps);
  }

  /**
   * A new metadata object is built on every call.
   */
  public DataStoreHelperMetaData getMetaData() {
    DataStoreHelperMetaData md = new DataStoreHelperMetaData();
    md.setGetCatalogSupport(true);
    md.setExtendedForUpdateSupport(false);
    md.setGetTypeMapSupport(false);
    md.setKerberosSupport(true);
    md.setMultiplePartitionDBSupport(false);
    md.setReadOnlySupport(true);
    md.setSelectForUpdateSupport(false);
    return md;
  }
}
