// Stand-in for WebSphere's com.ibm.websphere.rsadapter.DataStoreHelperMetaData, which can't be had
// here. Not product code: the setters the driver's WebsphereDataStoreHelper calls, and getters so a
// caller can read what the helper reported.
package com.ibm.websphere.rsadapter;

public class DataStoreHelperMetaData {
    private boolean getCatalog, extendedForUpdate, getTypeMap, kerberos, multiplePartitionDB, readOnly, selectForUpdate;

    public void setGetCatalogSupport(boolean b) { getCatalog = b; }
    public void setExtendedForUpdateSupport(boolean b) { extendedForUpdate = b; }
    public void setGetTypeMapSupport(boolean b) { getTypeMap = b; }
    public void setKerberosSupport(boolean b) { kerberos = b; }
    public void setMultiplePartitionDBSupport(boolean b) { multiplePartitionDB = b; }
    public void setReadOnlySupport(boolean b) { readOnly = b; }
    public void setSelectForUpdateSupport(boolean b) { selectForUpdate = b; }

    public boolean isGetCatalogSupport() { return getCatalog; }
    public boolean isExtendedForUpdateSupport() { return extendedForUpdate; }
    public boolean isGetTypeMapSupport() { return getTypeMap; }
    public boolean isKerberosSupport() { return kerberos; }
    public boolean isMultiplePartitionDBSupport() { return multiplePartitionDB; }
    public boolean isReadOnlySupport() { return readOnly; }
    public boolean isSelectForUpdateSupport() { return selectForUpdate; }
}
