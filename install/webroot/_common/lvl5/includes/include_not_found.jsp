<%-- Included in an equipment's property or logic page for a microblock whose template file is
     missing ("blockPath", set by the page just before): the block and the missing path. --%>
<p class="notfound">Template not found for <%= com.callazo.green.common.CJIO.html(mbName) %>: <%= com.callazo.green.common.CJIO.html(blockPath) %></p>
