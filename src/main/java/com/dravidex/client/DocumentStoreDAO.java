package com.dravidex.client;

import java.io.IOException;
import java.net.UnknownHostException;

import javax.annotation.Nonnull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data Access Object interface for a document store.
 * Provides methods for handling wallet, image and notes data.
 */
public interface DocumentStoreDAO
{
  /**
   * Retrieves the wallet for the specified wallet address.
   *
   * @param index The name of the wallet index.
   * @param active A flag indicating if the wallet is active.
   * @param wallet The wallet address.
   * @return A JSONArray containing the wallet data.
   * @throws JSONException Thrown if an error occurs while processing the JSON data.
   */
  public JSONArray getWallet( @Nonnull String index, boolean active, String wallet) throws JSONException;

  /**
   * Retrieves a list of images by model IDs.
   *
   * @param index The name of the image index.
   * @param active A flag indicating if the images are active.
   * @param modelIds The model IDs to retrieve images for.
   * @return A JSONArray containing the image data.
   * @throws UnknownHostException Thrown if the host is unknown.
   * @throws JSONException Thrown if an error occurs while processing the JSON data.
   */
  public JSONArray getImageListByModelId(@Nonnull String index, boolean active, Object... modelIds) throws UnknownHostException, JSONException;

  /**
   * Retrieves a list of notes by model IDs.
   *
   * @param index The name of the notes index.
   * @param active A flag indicating if the notes are active.
   * @param modelIds The model IDs to retrieve notes for.
   * @return A JSONArray containing the note data.
   * @throws UnknownHostException Thrown if the host is unknown.
   * @throws JSONException Thrown if an error occurs while processing the JSON data.
   */
  public JSONArray getNotesListByModelId(@Nonnull String index, boolean active, Object... modelIds) throws UnknownHostException, JSONException;

  /**
   * Puts a document into an index of the document store.
   *
   * @param index The name of the index.
   * @param type The type of the document.
   * @param id The ID of the document.
   * @param json The JSON body of the document.
   * @return A JSONObject representing the document that was put.
   * @throws JSONException Thrown if an error occurs while processing the JSON data.
   * @throws IOException Thrown if an I/O error occurs.
   */
  public JSONObject putDocument(@Nonnull String index, String type, @Nonnull Object id, @Nonnull JSONObject json) throws JSONException, IOException;

  /**
   * Updates a document in an index of the document store.
   *
   * @param index The name of the index.
   * @param type The type of the document.
   * @param id The ID of the document.
   * @param json The JSON body of the document.
   * @return A JSONObject representing the document that was updated.
   * @throws JSONException Thrown if an error occurs while processing the JSON data.
   * @throws IOException Thrown if an I/O error occurs.
   */
  public JSONObject updateDocument(@Nonnull String index, String type, @Nonnull Object id, @Nonnull JSONObject json) throws JSONException, IOException;

}
