// Stand-in for the maker's com.fendeto.transjakarta.prepaid.IssuerSAMInfo (prepaid library not available):
// one issuer's SAM, read by Gson from config.conf's ISSUER list and filled by ClassPrepaid.InitSAM.
package com.fendeto.transjakarta.prepaid;

import com.fendeto.transjakarta.TJReader;

public class IssuerSAMInfo {
    public int ISSUER_ID;
    public String ISSUER_NAME;
    public int PRIORITY;
    public int READER_AKTIF;
    public byte SAM_SLOT;
    public transient TJReader ReaderSAM;
    public String MID = "";
    public String TID = "";
    public String SAM_UID = "";
    public int Status = 1;
}
