/*
 * Maps each API method to the dotted string the server expects. The constructor stores the string
 * once, and getActionName returns it unchanged. That string, not the constant's Java name, is what
 * a caller puts in a request.
 */
package com.obvorix.linode;

/**
 * The API methods the app calls; each constant carries the dotted name sent as api_action.
 */
public enum API_ACTION {
    // account
    ACCOUNT_ESTIMATEINVOICE("account.estimateinvoice"),
    ACCOUNT_INFO("account.info"),
    ACCOUNT_PAYBALANCE("account.paybalance"),
    ACCOUNT_UPDATECARD("account.updatecard"),

    // avail
    AVAIL_DATACENTERS("avail.datacenters"),
    AVAIL_DISTRIBUTIONS("avail.distributions"),
    AVAIL_LINODEPLANS("avail.linodeplans"),
    AVAIL_NODEBALANCERS("avail.nodebalancers"),

    // domain
    DOMAIN_CREATE("domain.create"),
    DOMAIN_DELETE("domain.delete"),
    DOMAIN_LIST("domain.list"),
    DOMAIN_UPDATE("domain.update"),
    /**
     * Nested methods keep their full dotted path, such as domain.resource.create, and not only the
     * last segment.
     */
    DOMAIN_RESOURCE_CREATE("domain.resource.create"),
    DOMAIN_RESOURCE_DELETE("domain.resource.delete"),
    DOMAIN_RESOURCE_LIST("domain.resource.list"),
    DOMAIN_RESOURCE_UPDATE("domain.resource.update"),

    // linode
    LINODE_BOOT("linode.boot"),
    LINODE_CREATE("linode.create"),
    LINODE_DELETE("linode.delete"),
    LINODE_LIST("linode.list"),
    LINODE_REBOOT("linode.reboot"),
    LINODE_RESIZE("linode.resize"),
    LINODE_SHUTDOWN("linode.shutdown"),
    LINODE_UPDATE("linode.update"),
    LINODE_WEBCONSOLETOKEN("linode.webconsoletoken"),
    /**
     * Config, disk, ip and job calls live under linode., so their strings carry three segments.
     */
    LINODE_CONFIG_CREATE("linode.config.create"),
    LINODE_CONFIG_LIST("linode.config.list"),
    LINODE_DISK_CREATE("linode.disk.create"),
    LINODE_DISK_CREATEFROMDISTRIBUTION("linode.disk.createfromdistribution"),
    LINODE_IP_LIST("linode.ip.list"),
    LINODE_JOB_LIST("linode.job.list"),

    // nodebalancer
    NODEBALANCER_CREATE("nodebalancer.create"),
    NODEBALANCER_DELETE("nodebalancer.delete"),
    NODEBALANCER_LIST("nodebalancer.list"),
    NODEBALANCER_UPDATE("nodebalancer.update"),
    NODEBALANCER_CONFIG_CREATE("nodebalancer.config.create"),
    NODEBALANCER_CONFIG_DELETE("nodebalancer.config.delete"),
    NODEBALANCER_CONFIG_LIST("nodebalancer.config.list"),
    NODEBALANCER_CONFIG_UPDATE("nodebalancer.config.update"),
    NODEBALANCER_NODE_CREATE("nodebalancer.node.create"),
    NODEBALANCER_NODE_DELETE("nodebalancer.node.delete"),
    NODEBALANCER_NODE_LIST("nodebalancer.node.list"),
    NODEBALANCER_NODE_UPDATE("nodebalancer.node.update"),

    // test
    TEST_ECHO("test.echo"),

    // user
    USER_GETAPIKEY("user.getapikey");

    /**
     * Final and set only in the constructor, so each constant's string is fixed for the life of
     * the process.
     */
    private final String mActionName;

    /**
     * Enum constructors are private whether or not the modifier is written, so only the constants
     * listed above ever exist.
     */
    private API_ACTION(String actionName) {
        mActionName = actionName;
    }

    /**
     * Returns the stored string exactly as written, lowercase and dotted; for example,
     * LINODE_CONFIG_LIST gives linode.config.list.
     */
    public String getActionName() {
        return mActionName;
    }
}
