package com.wellara.luban.comm.conn.core.rsa;

import android.content.Context;

import com.wellara.luban.comm.conn.core.crypto.RsaManager;

/**
 * The project's handshake key pair: the public half and its id ship here, the private half lives with the server.
 */
public class InKeRsaManager extends RsaManager {
    private static final PublicKey KEY = new PublicKey(3,
            "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC6vi5lkdmP1Ivp3fDrS6kDs3Qw+pkVLUC6N4p5rDUnA2SeMCz/OUMAFOJ2wCnydZF7ZiAJUV6g30q3TFBL+qA3YknjFa9F5RyLxwOOA4oRBs4Qs1zRBJd91+lWFAaALUKLDhl06LT63/1/pJ+x840F+5xPk+IUifZp6INyofGYZwIDAQAB");

    public InKeRsaManager(Context context) {
    }

    @Override
    public PublicKey getPublicKey() {
        return KEY;
    }
}
