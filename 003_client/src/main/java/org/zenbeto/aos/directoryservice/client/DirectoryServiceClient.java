/*
 * Runs as an agent that exercises the directory service from start to finish. It binds through the
 * service broker and creates a record keyed by its own primary handle. It adds two entries and
 * searches for them. It then deletes one entry and then the whole record, searching again after
 * each step and logging every result, before releasing the bound service.
 */
package org.zenbeto.aos.directoryservice.client;

import java.util.Collection;

import org.zenbeto.aos.agent.Agent;
import org.zenbeto.aos.directoryservice.DSRecord;
import org.zenbeto.aos.directoryservice.DSRecordIdentifier;
import org.zenbeto.aos.directoryservice.DirectoryService;

public class DirectoryServiceClient extends Agent
{

    private int lives = 0;

    @Override
    public void run()
    {
	DirectoryService ds = null;
	try
	{
	    ds = (DirectoryService) getServiceBroker().bind(DirectoryService.class);
	    getLog().info("We are bound to the directory service!");

	    DSRecordIdentifier rid = new DSRecordIdentifier(getPrimaryHandle());
	    
	    ds.createRecord(rid);
	    getLog().info("Created DS record for primary handle!");
	    
	    getLog().info("Adding entry to record");
	    
	    ds.addEntry(rid, "name", "hyper");
	    ds.addEntry(rid, "app", "tralala");
	    

	    getLog().info("Querying ds...");
	    // The query joins two key=value conditions with "&", giving "app=tralala&name=hyper",
	    // which uses the same keys and values as the entries added just above.
	    Collection<DSRecord> result = ds.search("app=tralala" + "&" + "name=hyper");

	    for (DSRecord record : result)
	    {
		getLog().info("result of search:\n" + record.toString());
	    }

	    
	    // delete the "app" entry again
	    ds.deleteEntry(rid, "app");
	    
            getLog().info("now querying again (2) ...");
	    getLog().info("Querying ds...");
	    result = ds.search("name=hyper");
	    
	    getLog().info("result of search: " + result.size());
	    
	    for (DSRecord record : result)
	    {
		getLog().info("result of search:\n" + record.toString());
	    }
	    
	    
	    getLog().info("deleting my record from the DS...");
	    ds.deleteRecord(rid);

            getLog().info("now querying again (3) ...");
	    getLog().info("Querying ds...");
	    result = ds.search("app=tralala" + "&" + "name=hyper");
	    
	    getLog().info("result of search: " + result.size());
	    
	    for (DSRecord record : result)
	    {
		getLog().info("result of search:\n" + record.toString());
	    }
	    
	    getLog().info("Releasing ds service");
	    // Release happens here on success and in the catch block on failure, so the finally block
	    // only logs and never releases twice.
	    getServiceBroker().release(ds);
	}
	catch (Exception e)
	{
	    // A null ds means no service was obtained, so the message tells a failed bind apart from a
	    // failed later call.
	    getLog().error(ds == null ? "Could not bind to ds service" : "Directory service call failed", e);
	    if (ds != null)
		getServiceBroker().release(ds);
	} 
	finally
	{
	    getLog().info("DSClient done, stopping!");
	}

    } // run

}
