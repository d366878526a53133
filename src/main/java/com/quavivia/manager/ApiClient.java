/*
 * Turns a remote server-management API into typed Java calls. Each public method builds name/value
 * arguments and sends them through the injected LinodeHttpClient, using the API key held by the
 * injected Datastore, then turns the JSON reply into Gson-built model objects, a formatted string,
 * an id or nothing. Several methods send multiple requests in one batchExecute round trip and read
 * the replies by position, so they rely on replies coming back in request order. Every method
 * reports failures only as LinodeException: either an existing one or another exception wrapped in
 * one. logIn passes no key because it is the call that obtains one; graphs and the documentation
 * sitemap are fetched as raw streams from addresses that system properties can override.
 */
package com.quavivia.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.quavivia.manager.model.Account;
import com.quavivia.manager.model.DataCenter;
import com.quavivia.manager.model.Distribution;
import com.quavivia.manager.model.Domain;
import com.quavivia.manager.model.DomainResource;
import com.quavivia.manager.model.DomainResourceStub;
import com.quavivia.manager.model.Linode;
import com.quavivia.manager.model.LinodeConfig;
import com.quavivia.manager.model.LinodeIp;
import com.quavivia.manager.model.LinodeJob;
import com.quavivia.manager.model.LinodeLibrary;
import com.quavivia.manager.model.LinodePlan;
import com.quavivia.manager.model.Node;
import com.quavivia.manager.model.NodeBalancer;
import com.quavivia.manager.model.NodeBalancerConfig;
import com.quavivia.manager.util.TextFormatHelper;
import com.obvorix.linode.API_ACTION;
import com.obvorix.linode.LinodeException;
import com.obvorix.linode.LinodeHttpClient;
import com.obvorix.linode.LinodeRequest;
import com.obvorix.linode.LinodeResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bound as a singleton, so one instance and its Gson parser serve every caller of the injector;
 * the class keeps no per-request state beyond its injected fields and constants.
 */
@Singleton
public class ApiClient {
	// key value identifiers
	private static final String ADDRESS = "Address";
	/**
	 * These keys go into BasicNameValuePair unchanged, so their exact spelling and mixed casing
	 * are what the server receives; editing a value changes the request itself, not just a label.
	 */
	private static final String ALGORITHM = "Algorithm";
	private static final String AMOUNT = "AMOUNT";
	private static final String API_KEY = "apikey";
	private static final String BILLING_METHOD = "BILLING_METHOD";
	private static final String CC_EXP_MONTH = "ccExpMonth";
	private static final String CC_EXP_YEAR = "ccExpYear";
	private static final String CC_NUMBER = "ccNumber";
	private static final String CHECK_ATTEMPTS = "check_attempts";
	private static final String CHECK_BODY = "check_body";
	private static final String CHECK_INTERVAL = "check_interval";
	private static final String CHECK_PATH = "check_path";
	private static final String CHECK_TIMEOUT = "check_timeout";
	private static final String CHECK_TYPE = "check";
	private static final String CLIENT_CONN_THROTTLE = "ClientConnThrottle";
	private static final String CONFIG_ID = "ConfigID";
	private static final String DATACENTER_ID = "DatacenterID";
	private static final String DISK_ID = "DiskID";
	private static final String DISK_LIST = "DiskList";
	private static final String DISPLAY_GROUP = "lpm_displayGroup";
	private static final String DIST_ID = "DistributionID";
	private static final String DOMAIN = "Domain";
	private static final String DOMAIN_ID = "DomainID";
	private static final String EXPIRES = "expires";
	private static final String GRAPH = "graph";
	/**
	 * Default address for graph images; getLinodeGraph and getNbGraph use it only when the
	 * quavivia.stats system property is unset.
	 */
	private static final String GRAPH_ENDPOINT = "https://stats.quavivia.com/iphone_v2.pl";
	private static final String HEIGHT = "height";
	private static final String KERNEL_ID = "KernelID";
	private static final String LABEL = "Label";
	private static final String LINODE = "linode";
	private static final String LINODE_ID = "LinodeID";
	private static final String MASTER_IPS = "master_ips";
	private static final String MODE = "mode";
	private static final String NAME = "Name";
	private static final String NB_ID = "nbid";
	private static final String NODEBALANCER_ID = "NodeBalancerID";
	private static final String NODE_ID = "NodeID";
	private static final String PASSWORD = "password";
	private static final String PAYMENT_TERM = "PaymentTerm";
	private static final String PENDING_ONLY = "pendingOnly";
	private static final String PLAN_ID = "PlanID";
	private static final String PORT = "Port";
	private static final String PRIORITY = "Priority";
	private static final String PROTOCOL = "Protocol";
	private static final String RESOURCE_ID = "ResourceID";
	private static final String ROOT_PASS = "rootPass";
	private static final String SIZE = "Size";
	private static final String SKIP_CHECKS = "skipChecks";
	private static final String SOA_EMAIL = "SOA_Email";
	private static final String SPAN = "span";
	private static final String SSL_CERT = "ssl_cert";
	private static final String SSL_KEY = "ssl_key";
	private static final String STATUS = "status";
	private static final String STICKINESS = "Stickiness";
	private static final String TARGET = "Target";
	private static final String TOKEN = "token";
	private static final String TTL_SEC = "TTL_sec";
	private static final String TYPE = "Type";
	private static final String USERNAME = "username";
	private static final String WEIGHT = "Weight";
	private static final String WIDTH = "width";
	
	// graph types and time spans
	public static final String GRAPH_TYPE_CPU = "cpu";
	/**
	 * Public so screens can pass them as the graphType and span arguments of getLinodeGraph and
	 * getNbGraph, which forward them as-is under the graph and span keys.
	 */
	public static final String GRAPH_TYPE_NET = "net";
	public static final String GRAPH_TYPE_IO = "io";
	public static final String GRAPH_TYPE_CONN = "connections";
	public static final String GRAPH_TYPE_TRAFFIC = "nb-traffic";
	public static final String SPAN_24H = "daily";
	public static final String SPAN_14D = "fourteen_days";
	public static final String SPAN_8H = "eight_hours";
	
	/**
	 * One parser reused by every call; it maps JSON keys onto model fields by name, so model
	 * fields such as DATACENTERID must match the keys in the API replies.
	 */
	private final Gson mGson = new Gson();
	/**
	 * Guice sets these fields after the constructor runs, so neither can be used from the
	 * constructor; mLinodeHttp performs every network call in this class.
	 */
	@Inject private LinodeHttpClient mLinodeHttp;
	/**
	 * Source of the key for each authed call; the key is read again on every call rather than
	 * cached here, so a key change in the Datastore applies to the next request.
	 */
	@Inject private Datastore mDatastore;
	
	/**
	 * Left empty because every collaborator arrives through field injection.
	 */
	public ApiClient() {

	}
	
	// -------------------- //
	// unauthed API methods //
	// -------------------- //
	
	public String logIn(final String userName, final String password,
			final String tfaToken) throws LinodeException {
		// Exchanges user name and password, plus an optional two-factor token, for an API key. The
		// key is returned, not saved, while every other authed method reads
		// mDatastore.getApiKey(), so the caller decides where the key goes.
		try {
			List<BasicNameValuePair> args = new ArrayList<BasicNameValuePair>();
			args.add(makeArg(USERNAME, userName));
			args.add(makeArg(PASSWORD, password));
			args.add(makeArg(EXPIRES, 720));
			// The token argument is sent only when one is supplied, so a plain password login
			// leaves the key out entirely.
			if (tfaToken != null) {
				args.add(makeArg(TOKEN, tfaToken));
			}
			// A null key is passed because this call is what produces a key.
			LinodeResponse response = mLinodeHttp.execute(null,
					API_ACTION.USER_GETAPIKEY,
					args.toArray(new BasicNameValuePair[args.size()]));
			JSONObject data = response.getDataAsJSONObject();
			// A reply without API_KEY throws JSONException, which the second catch below wraps in
			// a LinodeException.
			return data.getString("API_KEY");
		} catch (LinodeException e) {
			// Rethrown as-is so the client's own error reaches the caller unwrapped; the next
			// catch turns any other failure, such as a parse error, into a LinodeException, a
			// pattern the API methods here repeat.
			throw e;
		} catch (Exception e) {
			throw new LinodeException(e);
		}
	}
	
	/**
	 * Sends an echo request with the stored key; success returns quietly and a rejected key
	 * surfaces as LinodeException, so the absence of an exception is the result.
	 */
	public void testApiKey() throws LinodeException {
		try {
			mLinodeHttp.execute(mDatastore.getApiKey(), API_ACTION.TEST_ECHO);
		} catch (LinodeException e) {
			throw e;
		} catch (Exception e) {
			throw new LinodeException(e);
		}
	}
	
    /**
     * Fetches plans, data centers, distributions, node balancer plans and account info in one
     * batch and stores the first four as raw JSON text in the Datastore.
     */
    public void prefetchLinodeData() throws LinodeException {
        try {
            // one round trip execution only
            List<LinodeResponse> responses = mLinodeHttp.batchExecute(mDatastore.getApiKey(),
                new LinodeRequest(API_ACTION.AVAIL_LINODEPLANS),
                new LinodeRequest(API_ACTION.AVAIL_DATACENTERS),
                new LinodeRequest(API_ACTION.AVAIL_DISTRIBUTIONS),
                new LinodeRequest(API_ACTION.AVAIL_NODEBALANCERS),
                new LinodeRequest(API_ACTION.ACCOUNT_INFO));
            // Replies are read at indices 0 to 4, matching the order of the requests above; adding
            // or reordering a request means updating these indices together.
            mDatastore.persistLinodePlans(responses.get(0).getDataAsJSONArray().toString());
            mDatastore.persistDataCenters(responses.get(1).getDataAsJSONArray().toString());
            mDatastore.persistDistributions(responses.get(2).getDataAsJSONArray().toString());
            mDatastore.persistNodeBalancerPlans(responses.get(3).getDataAsJSONArray().toString());
            // Only BILLING_METHOD is kept from the account reply; if that key is missing, the
            // wrapped JSONException comes after the four lists above have already been persisted.
            mDatastore.persistBillingMethod(responses.get(4).getDataAsJSONObject().getString(BILLING_METHOD));
        } catch (LinodeException e) {
            throw e;
        } catch (Exception e) {
            throw new LinodeException(e);
        }
    }
    
	// ------------------- //
	// linode API methods  //
	// ------------------- //
	
	public List<Linode> getLinodes() throws LinodeException {
		// Lists every server on the account in one request and deserialises the data array into
		// Linode objects.
		try {
			LinodeResponse response = mLinodeHttp.execute(mDatastore.getApiKey(),
					API_ACTION.LINODE_LIST);
			String json = response.getDataAsJSONArray().toString();
			List<Linode> linodes = mGson.fromJson(json,
					new TypeToken<List<Linode>>() {}.getType());
			// Sorted in place with Linode's compareTo, so the list order depends on that model
			// class.
			Collections.sort(linodes);
			return linodes;
		} catch (LinodeException e) {
			throw e;
		} catch (Exception e) {
			throw new LinodeException(e);
		}
	}
	/**
	 * Builds one fully populated Linode from four batched replies: the record itself, its
	 * configuration profiles, its IP addresses and its pending jobs.
	 */
	public Linode getLinode(int linodeID) throws LinodeException {
		try {
			// prepare utility vars
			String linodeId = Integer.toString(linodeID);
			
			// execute multiple API methods in one round trip
			List<LinodeResponse> responses = mLinodeHttp.batchExecute(mDatastore.getApiKey(),
				// get the linode
				new LinodeRequest(API_ACTION.LINODE_LIST, makeArg(LINODE_ID, linodeId)),
				// get its configuration
				new LinodeRequest(API_ACTION.LINODE_CONFIG_LIST, makeArg(LINODE_ID, linodeId)),
				// get its ip addresses
				new LinodeRequest(API_ACTION.LINODE_IP_LIST, makeArg(LINODE_ID, linodeId)),
				// get pending jobs
				new LinodeRequest(API_ACTION.LINODE_JOB_LIST, makeArg(LINODE_ID, linodeId), makeArg(PENDING_ONLY, "1")
				));
			
			// parse the responses from the API and form a full Linode object
            Linode linode = mGson.fromJson(responses.get(0).getDataAsJSONArray().getJSONObject(0).toString(), Linode.class);
            // Configs, IPs and jobs are read through getData() and attached to the Linode parsed
            // just above; that parse needed at least one element in the first reply, or
            // getJSONObject(0) would already have thrown.
            linode.mConfigs = mGson.fromJson(responses.get(1).getData().toString(),
                    new TypeToken<List<LinodeConfig>>() {}.getType());
            linode.mIps = mGson.fromJson(responses.get(2).getData().toString(),
                    new TypeToken<List<LinodeIp>>() {}.getType());
            // remove any non-public ip addresses
            for (int i = 0; i < linode.mIps.size(); i++) {
                // Entries whose ISPUBLIC is anything but 1 are removed in place, and stepping i
                // back by one makes the next pass re-read the slot the removal shifted into.
                // Example: [public, private, private, public] removes index 1, re-checks index 1
                // (the second private), removes it, and ends as [public, public].
                if (linode.mIps.get(i).ISPUBLIC != 1) {
                    linode.mIps.remove(i);
                    i -= 1;
                }
            }
            // Only pending jobs appear, because the request set pendingOnly to 1.
            linode.mJobs = mGson.fromJson(responses.get(3).getData().toString(), new TypeToken<List<LinodeJob>>() {}.getType());

            return linode;         
		} catch (LinodeException e) {
			throw e;
		} catch (Exception e) {
			throw new LinodeException(e);
		}
	}
	
	/**
	 * Sends whichever API_ACTION the caller passes, with no check here that it is a power action;
	 * a non-null configId adds ConfigID, while null leaves that argument out.
	 */
	public void setLinodePowerState(int linodeId, API_ACTION action,
			Integer configId) throws LinodeException {
		try {
			if (configId != null) {
				mLinodeHttp.execute(mDatastore.getApiKey(), action,
						makeArg(LINODE_ID, linodeId), makeArg(CONFIG_ID, configId));
			} else {
				mLinodeHttp.execute(mDatastore.getApiKey(), action,
						makeArg(LINODE_ID, linodeId));
			}
		} catch (LinodeException e) {
			throw e;
		} catch (Exception e) {
			throw new LinodeException(e);
		}
	}
	/**
	 * skipChecks is always sent as 1; callers have no way to send a different value.
	 */
	public void deleteLinode(int linodeId) throws LinodeException {
		try {
			mLinodeHttp.execute(mDatastore.getApiKey(), API_ACTION.LINODE_DELETE,
					makeArg(LINODE_ID, linodeId), makeArg(SKIP_CHECKS, 1));
		} catch (LinodeException e) {
			throw e;
		} catch (Exception e) {
			throw new LinodeException(e);
		}
	}
	/**
	 * Label and display group are always sent together, so a caller changing only one must pass
	 * the current value of the other.
	 */
	public void updateLinode(int linodeId, String newLabel,
			String newDisplayGroup) throws LinodeException {
		try {
			mLinodeHttp.execute(mDatastore.getApiKey(), API_ACTION.LINODE_UPDATE,
					makeArg(LINODE_ID, linodeId), makeArg(LABEL, newLabel),
					makeArg(DISPLAY_GROUP, newDisplayGroup));
		} catch (LinodeException e) {
			throw e;
		} catch (Exception e) {
			throw new LinodeException(e);
		}
	}
	public String getNewLinodeEstimate(int paymentTerm, int linodePlanId)
			throws LinodeException {
		try {
			// Asks for an invoice estimate in linode_new mode. AMOUNT is read as text and parsed
			// before TextFormatHelper formats it, so a non-numeric amount raises
			// NumberFormatException, which is wrapped like other failures.
			LinodeResponse response = mLinodeHttp.execute(mDatastore.getApiKey(),
					API_ACTION.ACCOUNT_ESTIMATEINVOICE, makeArg(MODE, "linode_new"),
					makeArg(PAYMENT_TERM, paymentTerm), makeArg(PLAN_ID, linodePlanId));
			JSONObject o = response.getDataAsJSONObject();
			double amt = Double.parseDouble(o.getString(AMOUNT));
			return TextFormatHelper.formatToDollarString(amt);
		} catch (LinodeException e) {
			throw e;
		} catch (Exception e) {
			throw new LinodeException(e);
		}
	}
	/**
	 * Same estimate flow in linode_resize mode, keyed by the existing server and the target plan
	 * instead of a payment term.
	 */
	public String getResizedLinodeEstimate(int linodeId, int linodePlanId)
			throws LinodeException {
		try {
			LinodeResponse response = mLinodeHttp.execute(mDatastore.getApiKey(),
					API_ACTION.ACCOUNT_ESTIMATEINVOICE, makeArg(MODE, "linode_resize"),
					makeArg(LINODE_ID, linodeId), makeArg(PLAN_ID, linodePlanId));
			JSONObject o = response.getDataAsJSONObject();
			double amt = Double.parseDouble(o.getString(AMOUNT));
			return TextFormatHelper.formatToDollarString(amt);
		} catch (LinodeException e) {
			throw e;
		} catch (Exception e) {
			throw new LinodeException(e);
		}
	}
	/**
	 * Only requests the resize; getResizedLinodeEstimate is a separate call, and nothing here ties
	 * the two together.
	 */
	public void resizeLinode(int linodeId, int newPlanId) throws LinodeException {
		try {
			mLinodeHttp.execute(mDatastore.getApiKey(), API_ACTION.LINODE_RESIZE,
					makeArg(LINODE_ID, linodeId), makeArg(PLAN_ID, newPlanId));
		} catch (LinodeException e) {
			throw e;
		} catch (Exception e) {
			throw new LinodeException(e);
		}
	}
	public int createLinode(DataCenter dc, LinodePlan plan, int paymentTerm,
			Distribution dist, String rootPass) throws LinodeException {
		// Creates a server in three stages that must run in order: create the server to get its
		// id, create a distribution disk and a swap disk in one batch, then create a configuration
		// profile listing both disks. A failure in a later stage throws without undoing earlier
		// ones, so a server or disks may already exist when the exception arrives.
		try {
			LinodeResponse res = mLinodeHttp.execute(mDatastore.getApiKey(),
					API_ACTION.LINODE_CREATE, makeArg(DATACENTER_ID, dc.DATACENTERID),
					makeArg(PLAN_ID, plan.PLANID), makeArg(PAYMENT_TERM, paymentTerm));
			JSONObject o = res.getDataAsJSONObject();
			// LinodeID arrives as a number and is turned into a string once so both disk requests
			// can reuse it.
			String linodeId = Integer.toString(o.getInt(LINODE_ID));
			// execute disk creation methods in one round trip
			final int swapSizeMb = 256;
	        List<LinodeResponse> responses = mLinodeHttp.batchExecute(mDatastore.getApiKey(),
                new LinodeRequest(API_ACTION.LINODE_DISK_CREATEFROMDISTRIBUTION,
                    makeArg(LINODE_ID, linodeId), makeArg(DIST_ID, dist.DISTRIBUTIONID),
                    makeArg(LABEL, dist.LABEL + " Disk Image"),
                    makeArg(SIZE, plan.DISK * 1024 - swapSizeMb), makeArg(ROOT_PASS, rootPass)),
                new LinodeRequest(API_ACTION.LINODE_DISK_CREATE,
                    makeArg(LINODE_ID, linodeId), makeArg(LABEL, swapSizeMb + "MB Swap Image"),
                    makeArg(TYPE, "swap"), makeArg(SIZE, swapSizeMb)));
            // Reply 0 is the distribution disk and reply 1 the swap disk, matching the request
            // order in the batch.
            String linuxDiskId = responses.get(0).getDataAsJSONObject().getString(DISK_ID);
            String swapDiskId = responses.get(1).getDataAsJSONObject().getString(DISK_ID);
            
			// Disk slots are comma-separated: main disk first, swap second, and the seven trailing
			// commas leave the remaining seven slots empty.
			String diskList = linuxDiskId + "," + swapDiskId + ",,,,,,,";
			// Kernel id 138 and the profile label are fixed here; the caller chooses neither.
			res = mLinodeHttp.execute(mDatastore.getApiKey(),
					API_ACTION.LINODE_CONFIG_CREATE, makeArg(LINODE_ID, linodeId),
					makeArg(KERNEL_ID, 138), makeArg(LABEL, "My " + dist.LABEL + " Profile"),
					makeArg(DISK_LIST, diskList));
			o = res.getDataAsJSONObject();
			// The id returned is the new profile's ConfigID, the same kind of id that
			// setLinodePowerState accepts.
			return o.getInt(CONFIG_ID);
		} catch (LinodeException e) {
			throw e;
		} catch (Exception e) {
			throw new LinodeException(e);
		}
	}
	
	// -------------------- //
	// account API methods  //
	// -------------------- //
	
	public Account getAccount() throws LinodeException {
		// Deserialises the whole account info object into Account; prefetchLinodeData uses the
		// same action but keeps only BILLING_METHOD.
		try {
			LinodeResponse res = mLinodeHttp.execute(mDatastore.getApiKey(),
					API_ACTION.ACCOUNT_INFO);
			return mGson.fromJson(res.getDataAsJSONObject().toString(),
					Account.class);
		} catch (LinodeException e) {
			throw e;
		} catch (Exception e) {
			throw new LinodeException(e);
		}
	}
	
	// ----------------- //
	// DNS API methods   //
	// ----------------- //
	
	public List<Domain> getDomains() throws LinodeException {
		// Lists all domains and sorts them with Domain's compareTo; getDomain fetches a single
		// domain together with its records.
		try {
			LinodeResponse res = mLinodeHttp.execute(mDatastore.getApiKey(),
					API_ACTION.DOMAIN_LIST);
			List<Domain> domains = mGson.fromJson(res.getDataAsJSONArray().toString(),
					new TypeToken<List<Domain>>() {}.getType());
			Collections.sort(domains);
			return domains;
		} catch (LinodeException e) {
			throw e;
		} catch (Exception e) {
			throw new LinodeException(e);
		}
	}
	
	// -------------------------- //
	// node balancer API methods  //
	// -------------------------- //
	
	public List<NodeBalancer> getNodeBalancers() throws LinodeException {
		// Unlike getLinodes and getDomains, this list is returned in server order without sorting.
		try {
			LinodeResponse response = mLinodeHttp.execute(mDatastore.getApiKey(),
					API_ACTION.NODEBALANCER_LIST);
			return mGson.fromJson(response.getDataAsJSONArray().toString(),
					new TypeToken<List<NodeBalancer>>(){}.getType());
		} catch (LinodeException e) {
			throw e;
		} catch (Exception e) {
			throw new LinodeException(e);
		}
	}
	public NodeBalancer getNodeBalancer(int nodeBalancerId)
			throws LinodeException {
		// Builds a full NodeBalancer in up to two batched round trips: first the balancer and its
		// configs, then, if any configs exist, one node-list request per config.
		try {
			// issue multiple API requests and execute in one round trip
			List<LinodeResponse> responses = mLinodeHttp.batchExecute(mDatastore.getApiKey(),
				// get node balancer
				new LinodeRequest(API_ACTION.NODEBALANCER_LIST, makeArg(NODEBALANCER_ID, nodeBalancerId)),
				// get node balancer configuration profiles
				new LinodeRequest(API_ACTION.NODEBALANCER_CONFIG_LIST, makeArg(NODEBALANCER_ID, nodeBalancerId)));

			// form a full object from multiple API responses
			NodeBalancer nb;
			// An empty first reply makes getJSONObject(0) throw JSONException; it becomes a
			// LinodeException carrying error code 5, which the outer catch rethrows unchanged, so
			// this case reaches callers with that code set.
			try {
			    nb = mGson.fromJson(responses.get(0).getDataAsJSONArray().getJSONObject(0).toString(),
			            NodeBalancer.class);
			} catch (JSONException e) {
			    LinodeException le = new LinodeException(e);
			    le.setErrorCode(5);
			    throw le;
			}
            // Configs are attached in server order, and that order is what pairs each config with
            // its node reply below.
            nb.mConfigs = mGson.fromJson(responses.get(1).getData().toString(),
                    new TypeToken<List<NodeBalancerConfig>>() {}.getType());
            
			// get nodes from configs
			if (nb.mConfigs.size() > 0) {
			    // issue additional API requests in one round trip
			    List<LinodeRequest> requests = new ArrayList<LinodeRequest>();
	            // Because of the size check above, zero configs cost no second round trip;
	            // otherwise each config gets one request keyed by its CONFIGID.
	            for (NodeBalancerConfig config : nb.mConfigs) {
	                requests.add(new LinodeRequest(API_ACTION.NODEBALANCER_NODE_LIST, makeArg(CONFIG_ID, config.CONFIGID)));
	            }
	            // execute
	            responses = mLinodeHttp.batchExecute(mDatastore.getApiKey(), requests);
	            // update configs in the node balancer with their nodes
	            for (int i = 0; i < nb.mConfigs.size(); i++) {
	                // responses.get(i) pairs with nb.mConfigs.get(i) by position, which holds
	                // because the requests were built by walking the same list in order; responses
	                // now holds only the node replies.
	                List<Node> nodes = mGson.fromJson(responses.get(i).getDataAsJSONArray().toString(),
                        new TypeToken<List<Node>>() {}.getType());
	                nb.mConfigs.get(i).mNodes = nodes;
	            }
			}
			return nb;
		} catch (LinodeException e) {
			throw e;
		} catch (Exception e) {
			throw new LinodeException(e);
		}
	}
	/**
	 * Estimate for a new balancer in nodebalancer_new mode; only the payment term varies.
	 */
	public String getNewNodeBalancerEstimate(int paymentTerm)
			throws LinodeException {
		try {
			LinodeResponse response = mLinodeHttp.execute(mDatastore.getApiKey(),
					API_ACTION.ACCOUNT_ESTIMATEINVOICE, makeArg(MODE, "nodebalancer_new"),
					makeArg(PAYMENT_TERM, paymentTerm));
			JSONObject o = response.getDataAsJSONObject();
			double amt = Double.parseDouble(o.getString(AMOUNT));
			return TextFormatHelper.formatToDollarString(amt);
		} catch (LinodeException e) {
			throw e;
		} catch (Exception e) {
			throw new LinodeException(e);
		}
	}
	public void createNodeBalancer(int datacenterId, int paymentTerm)
			throws LinodeException {
		try {
			// The reply is ignored, so the new balancer's id is not available from this call.
			mLinodeHttp.execute(mDatastore.getApiKey(), API_ACTION.NODEBALANCER_CREATE,
					makeArg(DATACENTER_ID, datacenterId), makeArg(PAYMENT_TERM, paymentTerm));
		} catch (LinodeException e) {
			throw e;
		} catch (Exception e) {
			throw new LinodeException(e);
		}
	}
	public void updateNodeBalancer(int nodeBalancerId, String label,
			int throttle) throws LinodeException {
		try {
			// Label and throttle are always sent, so both must carry the intended final values.
			mLinodeHttp.execute(mDatastore.getApiKey(), API_ACTION.NODEBALANCER_UPDATE,
					makeArg(NODEBALANCER_ID, nodeBalancerId), makeArg(LABEL, label),
					makeArg(CLIENT_CONN_THROTTLE, throttle));
		} catch (LinodeException e) {
			throw e;
		} catch (Exception e) {
			throw new LinodeException(e);
		}
	}
	public void deleteNodeBalancer(int nodeBalancerId) throws LinodeException {
		try {
			mLinodeHttp.execute(mDatastore.getApiKey(), API_ACTION.NODEBALANCER_DELETE,
					makeArg(NODEBALANCER_ID, nodeBalancerId));
		} catch (LinodeException e) {
			throw e;
		} catch (Exception e) {
			throw new LinodeException(e);
		}
	}
	public int createConfiguration(int nodeBalancerId, int port, String protocol,
			String algorithm, String stickiness, String sslCert, String sslKey,
			String checkType, int checkInterval, int checkTimeout, int checkAttempts,
			String checkPath, String checkBody) throws LinodeException {
		// Builds the argument list for a new balancer config, adding optional keys only when
		// present, and returns the new ConfigID.
		try {
			List<BasicNameValuePair> args = new ArrayList<BasicNameValuePair>();
			args.add(makeArg(NODEBALANCER_ID, nodeBalancerId));
			args.add(makeArg(PORT, port));
			args.add(makeArg(PROTOCOL, protocol));
			args.add(makeArg(ALGORITHM, algorithm));
			args.add(makeArg(STICKINESS, stickiness));
			// SSL cert and key are sent only as a pair; if either is null, neither is sent.
			if (sslCert != null  && sslKey != null) {
				args.add(makeArg(SSL_CERT, sslCert));
				args.add(makeArg(SSL_KEY, sslKey));
			}
			args.add(makeArg(CHECK_TYPE, checkType));
			args.add(makeArg(CHECK_INTERVAL, checkInterval));
			args.add(makeArg(CHECK_TIMEOUT, checkTimeout));
			args.add(makeArg(CHECK_ATTEMPTS, checkAttempts));
			// check_path and check_body are left out when null, so the server sees no key at all
			// rather than an empty value.
			if (checkPath != null) {
				args.add(makeArg(CHECK_PATH, checkPath));
			}
			if (checkBody != null) {
				args.add(makeArg(CHECK_BODY, checkBody));
			}
			LinodeResponse response = mLinodeHttp.execute(mDatastore.getApiKey(), 
					API_ACTION.NODEBALANCER_CONFIG_CREATE,
					args.toArray(new BasicNameValuePair[args.size()]));
			return response.getDataAsJSONObject().getInt(CONFIG_ID);
		} catch (LinodeException e) {
			throw e;
		} catch (Exception e) {
			throw new LinodeException(e);
		}
	}
	public void updateConfiguration(int configId, int port, String protocol,
			String algorithm, String stickiness, String sslCert, String sslKey,
			String checkType, int checkInterval, int checkTimeout, int checkAttempts,
			String checkPath, String checkBody) throws LinodeException {
		// Mirrors createConfiguration but targets an existing ConfigID and returns nothing.
		try {
			List<BasicNameValuePair> args = new ArrayList<BasicNameValuePair>();
			args.add(makeArg(CONFIG_ID, configId));
			args.add(makeArg(PORT, port));
			args.add(makeArg(PROTOCOL, protocol));
			args.add(makeArg(ALGORITHM, algorithm));
			args.add(makeArg(STICKINESS, stickiness));
			// Unlike createConfiguration, cert and key are checked separately here, so an update
			// may send just one of them.
			if (sslCert != null) {
				args.add(makeArg(SSL_CERT, sslCert));
			}
			if (sslKey != null) {
				args.add(makeArg(SSL_KEY, sslKey));
			}
			args.add(makeArg(CHECK_TYPE, checkType));
			args.add(makeArg(CHECK_INTERVAL, checkInterval));
			args.add(makeArg(CHECK_TIMEOUT, checkTimeout));
			args.add(makeArg(CHECK_ATTEMPTS, checkAttempts));
			if (checkPath != null) {
				args.add(makeArg(CHECK_PATH, checkPath));
			}
			if (checkBody != null) {
				args.add(makeArg(CHECK_BODY, checkBody));
			}
			mLinodeHttp.execute(mDatastore.getApiKey(), 
					API_ACTION.NODEBALANCER_CONFIG_UPDATE,
					args.toArray(new BasicNameValuePair[args.size()]));
		} catch (LinodeException e) {
			throw e;
		} catch (Exception e) {
			throw new LinodeException(e);
		}
	}
	public void deleteConfiguration(int configId) throws LinodeException {
		try {
			mLinodeHttp.execute(mDatastore.getApiKey(),
					API_ACTION.NODEBALANCER_CONFIG_DELETE, makeArg(CONFIG_ID, configId));
		} catch (LinodeException e) {
			throw e;
		} catch (Exception e) {
			throw new LinodeException(e);
		}
	}
	public int createNode(int configId, String label, String address,
			int weight, String mode) throws LinodeException {
		try {
			// All five values are always sent; the reply's NodeID identifies the new node within
			// the given config.
			LinodeResponse response = mLinodeHttp.execute(mDatastore.getApiKey(),
					API_ACTION.NODEBALANCER_NODE_CREATE, makeArg(CONFIG_ID, configId),
					makeArg(LABEL, label), makeArg(ADDRESS, address), makeArg(WEIGHT, weight),
					makeArg(MODE, mode));
			return response.getDataAsJSONObject().getInt(NODE_ID);
		} catch (LinodeException e) {
			throw e;
		} catch (Exception e) {
			throw new LinodeException(e);
		}
	}
	public void updateNode(int nodeId, String label, String address,
			int weight, String mode) throws LinodeException {
		try {
			// Sends every field on each update, as createNode does, but is keyed by NodeID instead
			// of ConfigID.
			mLinodeHttp.execute(mDatastore.getApiKey(),
					API_ACTION.NODEBALANCER_NODE_UPDATE, makeArg(NODE_ID, nodeId),
					makeArg(LABEL, label), makeArg(ADDRESS, address), makeArg(WEIGHT, weight),
					makeArg(MODE, mode));
		} catch (LinodeException e) {
			throw e;
		} catch (Exception e) {
			throw new LinodeException(e);
		}
	}
	public void deleteNode(int nodeId) throws LinodeException {
		try {
			mLinodeHttp.execute(mDatastore.getApiKey(),
					API_ACTION.NODEBALANCER_NODE_DELETE, makeArg(NODE_ID, nodeId));
		} catch (LinodeException e) {
			throw e;
		} catch (Exception e) {
			throw new LinodeException(e);
		}
	}
	
	// ----------------- //
	// dns API methods   //
	// ----------------- //
	
	public Domain getDomain(int dnsId) throws LinodeException {
		try {			
			// Loads one domain and its records in one batch, then adds six category stub entries
			// and sorts the combined list.
			List<LinodeResponse> responses = mLinodeHttp.batchExecute(mDatastore.getApiKey(),
				new LinodeRequest(API_ACTION.DOMAIN_LIST, makeArg(DOMAIN_ID, dnsId)),
				new LinodeRequest(API_ACTION.DOMAIN_RESOURCE_LIST, makeArg(DOMAIN_ID, dnsId)));

			// An unknown id leaves the first array empty, so getJSONObject(0) throws and the
			// caller gets a wrapped LinodeException.
			JSONObject domainObject = responses.get(0).getDataAsJSONArray().getJSONObject(0);
			Domain domain = mGson.fromJson(domainObject.toString(), Domain.class);

			domain.mResources = mGson.fromJson(responses.get(1).getDataAsJSONArray().toString(),
					new TypeToken<List<DomainResource>>() {}.getType());

			// Record types are upper-cased to share the casing of the stub types added below, such
			// as MX; a record with a null TYPE throws NullPointerException here, which is wrapped
			// like other failures.
			for (DomainResource res : domain.mResources) {
				res.TYPE = res.TYPE.toUpperCase();
			}

			// add resource category stubs
			domain.mResources.add(new DomainResourceStub("NS Records", "NS"));
			// The stubs go into the same list as real records, so DomainResourceStub must be a
			// DomainResource, and the sort places them using DomainResource's compareTo; the
			// A/AAAA label has one stub, typed A.
			domain.mResources.add(new DomainResourceStub("MX Records", "MX"));
			domain.mResources.add(new DomainResourceStub("A/AAAA Records", "A"));
			domain.mResources.add(new DomainResourceStub("TXT Records", "TXT"));
			domain.mResources.add(new DomainResourceStub("CNAME Records", "CNAME"));
			domain.mResources.add(new DomainResourceStub("SRV Records", "SRV"));
			// sort DNS list
			Collections.sort(domain.mResources);
			
			return domain;
		} catch (LinodeException e) {
			throw e;
		} catch (Exception e) {
			throw new LinodeException(e);
		}
	}
	public void createDomain(String domainName, String soaEmail, String masters, String type)
			throws LinodeException {
		try {
			List<BasicNameValuePair> args = new ArrayList<BasicNameValuePair>();
			args.add(makeArg(DOMAIN, domainName));
			args.add(makeArg(TYPE, type));
			// Sends SOA_Email for a master domain and master_ips for any other type, ignoring the
			// other value. The comparison is case-sensitive, so Master takes the master_ips
			// branch, and a null type throws and is wrapped.
			if (type.equals("master")) {
				args.add(makeArg(SOA_EMAIL, soaEmail));
			} else {
				args.add(makeArg(MASTER_IPS, masters));
			}
			mLinodeHttp.execute(mDatastore.getApiKey(), API_ACTION.DOMAIN_CREATE,
					args.toArray(new BasicNameValuePair[args.size()]));
		} catch (LinodeException e) {
			throw e;
		} catch (Exception e) {
			throw new LinodeException(e);
		}
	}
	public void updateDomain(int dnsId, String domainName, String soaEmail, int status, String masters, String newDisplayGroup)
			throws LinodeException {
		try {
			// Empty strings and a status of -1 mean that field is left out, while domain name and
			// display group are always sent. A null soaEmail or masters throws
			// NullPointerException instead of being skipped, and is wrapped like other failures.
			List<BasicNameValuePair> args = new ArrayList<BasicNameValuePair>();
			args.add(makeArg(DOMAIN_ID, dnsId));
			args.add(makeArg(DOMAIN, domainName));
			args.add(makeArg(DISPLAY_GROUP, newDisplayGroup));
			if (!soaEmail.isEmpty()) {
				args.add(makeArg(SOA_EMAIL, soaEmail));
			}
			if (status != -1) {
				args.add(makeArg(STATUS, status));
			}
			if (!masters.isEmpty()) {
				args.add(makeArg(MASTER_IPS, masters));
			}
			mLinodeHttp.execute(mDatastore.getApiKey(), API_ACTION.DOMAIN_UPDATE,
					args.toArray(new BasicNameValuePair[args.size()]));
		} catch (LinodeException e) {
			throw e;
		} catch (Exception e) {
			throw new LinodeException(e);
		}
	}
	public void deleteDomain(int dnsId) throws LinodeException {
		try {
			mLinodeHttp.execute(mDatastore.getApiKey(), API_ACTION.DOMAIN_DELETE,
					makeArg(DOMAIN_ID, dnsId));
		} catch (LinodeException e) {
			throw e;
		} catch (Exception e) {
			throw new LinodeException(e);
		}
	}
	public void createOrUpdateDomainResource(int dnsId, Integer resourceId,
			String type, String name, String target, Integer priority,
			Integer weight, Integer port, String protocol, int ttlSeconds)
					throws LinodeException {
		try {
			API_ACTION apiMethod;
			// A null resourceId means create: DOMAIN_RESOURCE_CREATE is chosen and TYPE is sent. A
			// non-null id means update: RESOURCE_ID is sent and the type argument is ignored.
			if (resourceId == null) {
				apiMethod = API_ACTION.DOMAIN_RESOURCE_CREATE;
			} else {
				apiMethod = API_ACTION.DOMAIN_RESOURCE_UPDATE;
			}
			List<BasicNameValuePair> args = new ArrayList<BasicNameValuePair>();
			args.add(makeArg(DOMAIN_ID, dnsId));
			if (resourceId != null) {
				args.add(makeArg(RESOURCE_ID, resourceId));
			} else {
				args.add(makeArg(TYPE, type));
			}
			args.add(makeArg(NAME, name));
			args.add(makeArg(TARGET, target));
			// Priority, weight, port and protocol are omitted when null; name, target and TTL are
			// always sent.
			if (priority != null) {
				args.add(makeArg(PRIORITY, priority));
			}
			if (weight != null) {
				args.add(makeArg(WEIGHT, weight));
			}
			if (port != null) {
				args.add(makeArg(PORT, port));
			}
			if (protocol != null) {
				args.add(makeArg(PROTOCOL, protocol));
			}
			args.add(makeArg(TTL_SEC, ttlSeconds));
			mLinodeHttp.execute(mDatastore.getApiKey(), apiMethod,
					args.toArray(new BasicNameValuePair[args.size()]));
		} catch (LinodeException e) {
			throw e;
		} catch (Exception e) {
			throw new LinodeException(e);
		}
	}
	public void deleteResource(int dnsId, int resourceId) throws LinodeException {
		try {
			mLinodeHttp.execute(mDatastore.getApiKey(), API_ACTION.DOMAIN_RESOURCE_DELETE,
					makeArg(DOMAIN_ID, dnsId), makeArg(RESOURCE_ID, resourceId));
		} catch (LinodeException e) {
			throw e;
		} catch (Exception e) {
			throw new LinodeException(e);
		}
	}
	
	// --------- //
	// web API   //
	// --------- //
	
	public List<LinodeLibrary.Entry> getLinodeLibrary() throws LinodeException {
		// Downloads the documentation sitemap JSON and flattens it into one list of child entries,
		// each tagged with its section title.
		InputStream stream = null;
		try {
			// When set, the quavivia.library system property replaces the default sitemap address.
			stream = mLinodeHttp.getStreamFromUrl(System.getProperty("quavivia.library", "https://library.quavivia.com/sitemap.json"));
			// Read as UTF-8 through a streaming JsonReader instead of first loading the whole body
			// into a string.
			LinodeLibrary library = mGson.fromJson(new JsonReader(new InputStreamReader(stream, "UTF-8")), LinodeLibrary.class);
			List<LinodeLibrary.Entry> sitemap = new ArrayList<LinodeLibrary.Entry>();
			// add child entries to overall return list
			for (LinodeLibrary.Entry section : library.sitemap) {
				// Sections without children are skipped, and section entries themselves never
				// appear in the result, only their children.
				if (section.children == null) { continue; }
				for (LinodeLibrary.Entry entry : section.children) {
					// entry.section is filled here because the JSON nests entries under sections;
					// after flattening, this field is the only link back to the section.
					entry.section = section.title;
					sitemap.add(entry);
				}
			}
			return sitemap;
		} catch (Exception e) {
			// This catch takes every exception, including a LinodeException from getStreamFromUrl,
			// and wraps it, unlike the rethrow used by the API methods.
			throw new LinodeException(e);
		} finally {
			// The stream is closed on every path; a failure to close is ignored so it cannot
			// replace the result or the exception already in flight.
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) { }
			}
		}
	}
	
	// ------------- //
	// misc API      //
	// ------------- //
	
	public String getConsoleToken(int linodeId) throws LinodeException {
		try {
			// Returns the WEBCONSOLETOKEN string for one server; a reply without that key is
			// wrapped as a LinodeException.
			LinodeResponse response = mLinodeHttp.execute(mDatastore.getApiKey(),
					API_ACTION.LINODE_WEBCONSOLETOKEN, makeArg(LINODE_ID, linodeId));
			return response.getDataAsJSONObject().getString("WEBCONSOLETOKEN");
		} catch (LinodeException e) {
			throw e;
		} catch (Exception e) {
			throw new LinodeException(e);
		}
	}
	public double payBalance() throws LinodeException {
		try {
			// Asks the server to charge the outstanding balance and returns the CHARGED amount as
			// a double.
			LinodeResponse res = mLinodeHttp.execute(mDatastore.getApiKey(),
					API_ACTION.ACCOUNT_PAYBALANCE);
			JSONObject o = res.getDataAsJSONObject();
			// CHARGED is a dollar amount and may have cents, e.g. 0.60.
			return o.getDouble("CHARGED");
		} catch (LinodeException e) {
			throw e;
		} catch (Exception e) {
			throw new LinodeException(e);
		}
	}
	public void updateCreditCard(String ccNumber, int month, int year) throws LinodeException {
		try {
			// Card number and expiry are sent as given; makeArg turns month and year into decimal
			// strings.
			mLinodeHttp.execute(mDatastore.getApiKey(), API_ACTION.ACCOUNT_UPDATECARD,
					makeArg(CC_NUMBER, ccNumber), makeArg(CC_EXP_MONTH, month),
					makeArg(CC_EXP_YEAR, year));
		} catch (LinodeException e) {
			throw e;
		} catch (Exception e) {
			throw new LinodeException(e);
		}
	}
	public Bitmap getLinodeGraph(int linodeId, int width, int height, String graphType,
			String span) throws LinodeException {
		InputStream stream = null;
		// Fetches a graph image as a stream from the stats endpoint, passing the API key, size,
		// server id, graph type and span as arguments.
		try {
			stream = mLinodeHttp.getStreamFromUrl(System.getProperty("quavivia.stats", GRAPH_ENDPOINT),
					makeArg(API_KEY, mDatastore.getApiKey()), makeArg(WIDTH, width),
					makeArg(HEIGHT, height), makeArg(LINODE, linodeId), makeArg(GRAPH, graphType),
					makeArg(SPAN, span));
			// BitmapFactory.decodeStream returns null when the bytes are not a decodable image, so
			// callers can receive null rather than an exception.
			return BitmapFactory.decodeStream(stream);
		} catch (Exception e) {
			throw new LinodeException(e);
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {}
			}
		}
	}
	/**
	 * Same flow as getLinodeGraph, but the id is sent under nbid instead of linode.
	 */
	public Bitmap getNbGraph(int nbId, int width, int height, String graphType,
			String span) throws LinodeException {
		InputStream stream = null;
		try {
			stream = mLinodeHttp.getStreamFromUrl(System.getProperty("quavivia.stats", GRAPH_ENDPOINT),
					makeArg(API_KEY, mDatastore.getApiKey()), makeArg(WIDTH, width),
					makeArg(HEIGHT, height), makeArg(NB_ID, nbId), makeArg(GRAPH, graphType),
					makeArg(SPAN, span));
			return BitmapFactory.decodeStream(stream);
		} catch (Exception e) {
			throw new LinodeException(e);
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {}
			}
		}
	}

	/**
	 * Wraps a key and value into the pair type that execute, batchExecute and getStreamFromUrl
	 * take.
	 */
	private static BasicNameValuePair makeArg(String key, String val) {
		return new BasicNameValuePair(key, val);
	}
	/**
	 * Formats with Integer.toString, so ids and sizes go out as plain decimal text, for example
	 * 24320.
	 */
	private static BasicNameValuePair makeArg(String key, int val) {
		return makeArg(key, Integer.toString(val));
	}
}
