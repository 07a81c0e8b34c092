/*
 * Gathers one shared instance of every table constant class as static final fields, so callers
 * reach a table's columns as Table.packages.columns.city. All instances are built together the
 * first time the class is initialised, each running its own constructor. Field names do not always
 * match the name a table passes to DbTable: routes holds the "load_lists" table and location_logs
 * holds "vehicle_locations".
 */
package com.lantetor.sprintdrive.db.constants;

public final class Table  {

    /**
     * Static initialisers run in declaration order. Any exception from one constructor makes the
     * whole Table class fail to initialise.
     */
    public static final UserTable users = new UserTable();
    public static final ApiLogsTable api_logs = new ApiLogsTable();

    public static final AddonsTable addons = new AddonsTable();
    public static final PackagesTable packages = new PackagesTable();
    public static final PackageAddonsTable package_addons = new PackageAddonsTable();
    public static final DeliveryNotesTable delivery_notes = new DeliveryNotesTable();
    public static final TrackingLogsTable tracking_logs = new TrackingLogsTable();
    public static final AttachmentsTable attachments = new AttachmentsTable();
    public static final PackageAttachmentsTable package_attachments = new PackageAttachmentsTable();
    public static final IncidentReportTable incident_reports = new IncidentReportTable();
    public static final IncidentReportImageTable incident_report_images = new IncidentReportImageTable();
    public static final VehicleLocationLogsTable location_logs = new VehicleLocationLogsTable();
    /**
     * RoutesTable passes "load_lists" to DbTable, so this field reaches that table, not one called
     * "routes".
     */
    public static final RoutesTable routes = new RoutesTable();
    public static final BoundsTable bounds = new BoundsTable();
    public static final LegsTable legs = new LegsTable();
    public static final CoordinatesTable coordinates = new CoordinatesTable();
    public static final DirectionFieldTable direction_fields = new DirectionFieldTable();
    /**
     * The only two fields with a "_table" suffix; code refers to them as steps_table and
     * step_coordinates_table.
     */
    public static final StepsTable steps_table = new StepsTable();
    public static final StepCoordsTable step_coordinates_table = new StepCoordsTable();
    public static final MessagesTable messages = new MessagesTable();
    public static final OperatingLocationsTable operating_locations = new OperatingLocationsTable();
    public static final OperatingHoursTable operating_hours = new OperatingHoursTable();
    public static final OfferLoadItemsTable offer_load_items = new OfferLoadItemsTable();
    public static final VehicleChecklistTable vehicle_checklist = new VehicleChecklistTable();
    public static final ExceptionsTable exceptions = new ExceptionsTable();
    public static final TrackingLogTypesTable tracking_log_types = new TrackingLogTypesTable();
    public static final AssociatePackagesTable associate_packages = new AssociatePackagesTable();
    public final static SprintStagesTable sprint_stages = new SprintStagesTable();

}
