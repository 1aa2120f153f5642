package passport.files;

public final class PassportFileNames {
	
	/** Obtiene el tipo de fichero a partir de su código. 
	 * @param fileId Identificador del fichero
	 * @return Tipo de fichero */
	public static String fileNameFor(final int fileId) {
		
		// Codes outside 1 to 7 return the text "null", not a null reference.
		String result = "null";
		
		// These codes follow the same numbering as the cases in DataGroupLoader.getDataGroup.
		if(fileId == 1) {
			result = "PASSPORT_EF_COM";
		}
		else if(fileId == 2) {
			result = "PASSPORT_EF_SOD";
		}
		else if(fileId == 3) {
			result = "PASSPORT_DG_01";
		}
		else if(fileId == 4) {
			result = "PASSPORT_DG_02";
		}
		else if(fileId == 5) {
			result = "PASSPORT_DG_07";
		}
		else if(fileId == 6) {
			result = "PASSPORT_DG_11";
		}
		else if(fileId == 7) {
			result = "PASSPORT_DG_13";
		}
		return result;
	}
}
