/*
 * Declares the document store: documents grouped as lists under folder-name keys, lookup by id or
 * folder, update, and a separate record of local paths that is saved, listed and deleted per
 * document id.
 */
package com.galsato.paramicolegio.ciudaddelmar.dao.model;

import com.galsato.paramicolegio.ciudaddelmar.model.Document;

import java.util.List;
import java.util.Map;

public interface DocumentDAO {

    public void insertDocuments(Map<String, List<Document>> folders);

    void deleteDocument(int id);

    Document getDocument(int id);

    Map<String, List<Document>> getAllDocuments();
    public void deleteAllDocuments();
    public void deleteDocumentFromDisk(int id);
    void saveDocumentOnDisk(int id, String path);
    void saveAllDocumentLocal(List<String> paths);
    List<String> getAllDocumentLocal();
    List<Document> getDocumentsByFolder(String folder);
    void updateDocument(Document document);

}
