/*
 * Stores uploaded multipart files on disk in a gallery directory, naming each file by the SHA-256
 * of its bytes, and records a gal_upload row with the name, domain, owner and epoch time. Lookups
 * map a hash back to a filename within one domain and list an owner's uploads in a domain. A guess
 * of the MIME type from the file extension supports serving the files.
 */
package net.dratenix.nojs.services.gallery;

import jakarta.ws.rs.core.MultivaluedMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.dratenix.nojs.AppContext;
import net.dratenix.nojs.db.BackendPersistenceManager;
import net.dratenix.nojs.rest.helper.Hashes;
import net.dratenix.nojs.rest.helper.UploadFileHelper;
import net.dratenix.nojs.utils.Domain;
import net.dratenix.nojs.utils.TimeUtils;
import net.dratenix.shape.data.api.IDto;
import net.dratenix.shape.iam.Account;

import org.jboss.resteasy.plugins.providers.multipart.InputPart;

public class GalleryService {

	/**
	 * Instance of service
	 */
	static public final GalleryService INSTANCE = new GalleryService();
	
	/**
	 * Computed once, when the class loads, from the setup's upload directory.
	 */
	public static final String GALLERY_PATH = AppContext.getSetup().uploadDir + "/gallery";
	
	private GalleryService() {}
	
	/**
	 * mkdir creates only the last level, so the upload directory must already exist.
	 */
	private void initializeHomeDir() {
		File d = new File(GALLERY_PATH);
		if (!d.exists())
			d.mkdir();
	}

	/** Find the persistence manager instance  */
	private BackendPersistenceManager pm = AppContext.persistenceManager();
	
	/**
	 * The same hash can appear in several domains, so the first row whose domain matches wins. The
	 * method returns null when no row matches.
	 */
	public String retrieveFileName(String fileHash, String idDomain) {
		List<IDto> names = pm.query("select id_domain, filename from gal_upload where filehash='%s'",sqlText(fileHash));
		for (IDto name: names) {
			if (name.get("id_domain").equals(idDomain))
				return name.get("filename").toString();
		}
		return null;
	}
	
	
	/**
	 * Returns every upload row of the account whose id_domain matches, in query order, without
	 * paging.
	 */
	public List<IDto> retrieveFilesList(String idDomain, Account account, Integer page) {
		List<IDto> names = pm.query("select id, id_domain, filename from gal_upload where id_owner='%s'",account.id);
		ArrayList<IDto> pageList= new ArrayList<IDto>();
		for (IDto name: names) {
			if (name.get("id_domain").equals(idDomain))
				pageList.add(name);
		}
		
		return pageList;
	}

	
	/**
	 * Each part is read fully into memory, hashed, recorded as a row and then written to disk. An
	 * IOException on one part is printed, and the loop moves on to the next part.
	 */
	public void uploadData(String hostname, String idAccount, List<InputPart> inputParts) {
		initializeHomeDir();
		
		String idDomain=Domain.of(hostname).id;
		for (InputPart inputPart : inputParts) {

			try {

				MultivaluedMap<String, String> header = inputPart.getHeaders();
				String fileName = UploadFileHelper.getFileName(header);
				
				byte[] bytes = inputPart.getBody(InputStream.class,null).readAllBytes();
				// Identical bytes give the same hash, so repeated uploads share one file path
				// while each gets its own row.
				String fileHash=Hashes.sha256(bytes);
				String idUpload=UUID.randomUUID().toString();
				
				pm.execute("insert into gal_upload (id,filehash,filename,id_domain,id_owner,pubdate) values('%s','%s','%s','%s','%s','%s')",
						idUpload,fileHash,sqlText(fileName),sqlText(idDomain),sqlText(idAccount),TimeUtils.epochString());
				
				UploadFileHelper.writeFile(bytes, GALLERY_PATH + "/" + fileHash);

			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}


	/**
	 * Doubles single quotes so a value fits inside a quoted SQL literal: O'Brien becomes O''Brien.
	 * Null stays null.
	 */
	private static String sqlText(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Matches the extension regardless of case, so photo.JpEg gives image/jpeg. Unknown extensions
	 * give "*", and a null name throws NullPointerException.
	 */
	public String guessFileType(String fileName) {
		return 
				fileName.toUpperCase().endsWith(".PNG") ? "image/png" :
			fileName.toUpperCase().endsWith(".JPG") ? "image/jpeg" :
				fileName.toUpperCase().endsWith(".JPEG") ? "image/jpeg" :
					fileName.toUpperCase().endsWith(".GIF") ? "image/gif" :
						fileName.toUpperCase().endsWith(".TIF") ? "image/tiff" :
							fileName.toUpperCase().endsWith(".TIFF") ? "image/tiff" :
								fileName.toUpperCase().endsWith(".PDF") ? "application/pdf" :
									fileName.toUpperCase().endsWith(".MP3") ? "audio/mpeg" :
										fileName.toUpperCase().endsWith(".MPEG") ? "video/mpeg" :
											fileName.toUpperCase().endsWith(".MP4") ? "video/mp4" :
												"*";
	}

}
