/*
 * Exposes projects as JSON under /project. retrieve looks a project up by name through
 * ProjectService and serializes its map view as a JSON object. It answers 404 with a plain message
 * when the id is null or no project is found. list builds a JSON array straight from listAll's
 * result, and both handlers print a trace line to standard output.
 */
package net.dratenix.nojs.rest.web;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import net.dratenix.nojs.services.ProjectService;
import net.dratenix.shape.data.api.IDto;

import org.json.JSONArray;
import org.json.JSONObject;

@Path("/project")
public class ProjectController{

    private static ProjectService projectService = ProjectService.INSTANCE;

    @GET
    @Path("/retrieve/{idProject}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response retrieve(@Context HttpServletRequest request, @Context HttpServletResponse response,
                                                @PathParam("idProject") String idProject){

        System.out.println("retrieve called with idProject=" + idProject);

        if(null != idProject){
            IDto byName = projectService.getByName(idProject);
            if(null != byName){
                // The JSON object is built from the DTO's getMap(), so the JSON keys are that
                // map's keys.
                JSONObject json = new JSONObject(byName.getMap());
                return Response.status(200).entity(json.toString()).build();
            }
        }

        // Reached both for a null id and for a name that getByName did not find.
        return Response.status(404).entity("Could nod find id:" + idProject).build();
    }


    @GET
    @Path("/list")
    @Produces(MediaType.APPLICATION_JSON)
    public Response list(@Context HttpServletRequest request, @Context HttpServletResponse response){

        System.out.println("list called");

        // The array is built directly from listAll's result and always returned with status 200,
        // with no paging.
        JSONArray jsonArray = new JSONArray(projectService.listAll());
        return Response.status(200).entity(jsonArray.toString()).build();

     }

}
