package com.galbetra.awsclientsdk;

import com.amazonaws.mobileconnectors.apigateway.ApiRequest;
import com.amazonaws.mobileconnectors.apigateway.ApiResponse;
import com.amazonaws.mobileconnectors.apigateway.annotation.Operation;
import com.amazonaws.mobileconnectors.apigateway.annotation.Parameter;
import com.amazonaws.mobileconnectors.apigateway.annotation.Service;
import com.galbetra.awsclientsdk.model.Empty;

@Service(endpoint = "https://api.example/Beta")
public interface GalbetraSClient {

    /**
     * @param folderItem_item Path parameter for item
     * @param folderItem_folder Path parameter for folder
     * @return Empty
     */
    @Operation(path = "/{folder}/{item}", method = "PUT")
    Empty folderItemPut(
            @Parameter(name = "item", location = "path") String folderItem_item,
            @Parameter(name = "folder", location = "path") String folderItem_folder);

    /**
     * @param folderItem_item Path parameter for item
     * @param folderItem_folder Path parameter for folder
     * @param ContentType Header parameter
     * @param Accept Header parameter
     * @return Empty
     */
    @Operation(path = "/{folder}/{item}", method = "GET")
    Empty folderItemGet(
            @Parameter(name = "item", location = "path") String folderItem_item,
            @Parameter(name = "folder", location = "path") String folderItem_folder,
            @Parameter(name = "Content-Type", location = "header") String ContentType,
            @Parameter(name = "Accept", location = "header") String Accept);

    /**
     * @param folder_folder Path parameter for folder
     * @param ContentType Header parameter
     * @return Empty
     */
    @Operation(path = "/{folder}", method = "PUT")
    Empty folderPut(
            @Parameter(name = "folder", location = "path") String folder_folder,
            @Parameter(name = "Content-Type", location = "header") String ContentType);

    /**
     * The operation to be used by invocation to make HTTP requests.
     * @param request represents a request containing an HTTP verb, URL, headers, and body content
     * @return The Api response containing the response status and content
     */
    ApiResponse execute(ApiRequest request);
}
