package es.gob.ralmetro.card.baseCard.mrtd;

import de.tsenger.androsmex.mrtd.DG11;
import de.tsenger.androsmex.mrtd.DG13;
import de.tsenger.androsmex.mrtd.DG1_Dnie;
import de.tsenger.androsmex.mrtd.DG2;
import de.tsenger.androsmex.mrtd.DG7;
import de.tsenger.androsmex.mrtd.EF_COM;
import de.tsenger.androsmex.mrtd.EF_SOD;

/** Tarjeta con los ficheros de un documento de viaje legible por máquina. */
public interface MrtdCard {
	/**
	 * Only these five data groups plus EF.COM and EF.SOD are reachable through this interface.
	 */
	DG1_Dnie getDataGroup1();
	DG2 getDataGroup2();
	DG7 getDataGroup7();
	DG11 getDataGroup11();
	DG13 getDataGroup13();
	EF_COM getEFCOM();
	EF_SOD getEFSOD();
}
