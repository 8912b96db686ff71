<%@ page contentType="text/html;charset=UTF-8" import="resto.chain.production.*, resto.core.ThreadInterrupter" %>
<%-- Removes the zero-amount lines of the production orders: choose where, start, watch, interrupt. --%>
<%
    ProductionOrderDocumentJspCleaner cleaner;
    synchronized (application) {
        cleaner = (ProductionOrderDocumentJspCleaner) application.getAttribute("productionOrderCleaner");
        if (cleaner == null) {
            cleaner = new ProductionOrderDocumentJspCleaner(new ThreadInterrupter());
            application.setAttribute("productionOrderCleaner", cleaner);
        }
    }
    if (request.getParameter("interrupt") != null) {
        cleaner.interrupt();
    } else if (request.getParameter("clearType") != null) {
        cleaner.run(ClearDateRangeType.valueOf(request.getParameter("clearType")));
    }
%>
<html>
<head><title>Zero-amount production order items</title></head>
<body>
<form method="post">
    <select name="clearType">
        <% for (ClearDateRangeType type : ClearDateRangeType.values()) { %><option><%= type %></option><% } %>
    </select>
    <input type="submit" value="Start">
    <input type="submit" name="interrupt" value="Interrupt">
    <a href="productionOrderCleaner.jsp">Refresh</a>
</form>
<p>Running: <%= cleaner.getStatus() %></p>
<p><%= cleaner.getLog() %></p>
</body>
</html>
